/*
 * Splits an object text into a name and an optional map point. parseTitle cuts at the first "geo:"
 * whatever follows it, while each coordinate getter reruns the pattern match in point on its own.
 */
package by.cysavik.trueClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads an object text of the form "<object name> geo:<lat>,<lon>" (the link is optional).
final class MapLinkParser {

    private static final String LINK = "geo:";
    /**
     * Each coordinate is an optional minus, digits and an optional fraction, with no space after
     * the comma. The lookahead needs whitespace or the end of the text next, so "geo:53.9,27.5x"
     * fails while "geo:53.9,27.5 near" matches.
     */
    private static final Pattern POINT =
            Pattern.compile("geo:(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)(?!\\S)");

    private MapLinkParser() { }

    /** The link's latitude, or 0 when the text has no valid link. */
    static double parseLatitude(String text) {
        double[] point = point(text);
        return point == null ? 0 : point[0];
    }

    /** The link's longitude, or 0 when the text has no valid link. */
    static double parseLongitude(String text) {
        double[] point = point(text);
        return point == null ? 0 : point[1];
    }

    /** The object's name: the text before the link, trimmed (the whole text without a link). */
    static String parseTitle(String text) {
        if (text == null) {
            return "";
        }
        int at = text.indexOf(LINK);
        return (at < 0 ? text : text.substring(0, at)).trim();
    }

    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = POINT.matcher(text);
        if (!m.find()) {
            return null;
        }
        double lat = Double.parseDouble(m.group(1));
        double lon = Double.parseDouble(m.group(2));
        // A point out of range counts as no link, so "geo:95.0,27.5" gives 0 from both getters.
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return null;
        }
        return new double[] {lat, lon};
    }
}
