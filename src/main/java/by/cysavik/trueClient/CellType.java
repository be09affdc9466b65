/*
 * Declares an empty class with no fields or methods.
 */
package by.cysavik.trueClient;

public class CellType {
}
