/*
 * Callback for a request's outcome: a success flag plus the body or error text.
 */
package by.cysavik.trueClient.ApiCardCenter;

public interface HttpInvokeResult {
    void On(boolean done, String result);
}
