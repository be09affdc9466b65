/*
 * Tests MapLinkParser on valid, absent and malformed links. It then opens MapActivity with a point
 * and title saved in preferences and checks the result in two ways. It finds the title in the view
 * tree under the map fragment, and it takes the same GoogleMap through getMapAsync to compare
 * marker, camera target and zoom with the saved values.
 */
package by.cysavik.trueClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static final String TITLE = "АЗС №12, г. Минск, ул. Примерная 1";

    @Test
    public void parserReadsLinkAndTitle() {
        String text = TITLE + " geo:53.902100,27.561800";
        assertEquals(53.9021, MapLinkParser.parseLatitude(text), 1e-9);
        assertEquals(27.5618, MapLinkParser.parseLongitude(text), 1e-9);
        assertEquals(TITLE, MapLinkParser.parseTitle(text));
        // Negative values parse too.
        assertEquals(-33.5, MapLinkParser.parseLatitude("X geo:-33.5,-70.25"), 1e-9);

        // no link: zeros, the whole text is the title
        assertEquals(0, MapLinkParser.parseLatitude("  " + TITLE + " "), 0);
        assertEquals(0, MapLinkParser.parseLongitude(TITLE), 0);
        assertEquals(TITLE, MapLinkParser.parseTitle("  " + TITLE + " "));

        // malformed links: zeros, the title is still the text before the link
        for (String bad : new String[] {"geo:abc,1", "geo:53.9", "geo:53.9,", "geo:53.9;27.5",
                "geo:53.9,27.5x", "geo:95.0,27.5", "geo:53.9,190"}) {
            assertEquals(bad, 0, MapLinkParser.parseLatitude("АЗС " + bad), 0);
            assertEquals(bad, 0, MapLinkParser.parseLongitude("АЗС " + bad), 0);
            // The title still stops at "geo:" even though the link is rejected.
            assertEquals("АЗС", MapLinkParser.parseTitle("АЗС " + bad));
        }
    }

    @Test
    public void mapShowsSavedPointWithTitle() {
        // Coordinates are stored as strings, and commit makes them readable before the activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("by.cysavik.client", Context.MODE_PRIVATE)
                .edit().putString("Lat4Map", "53.9021").putString("Long4Map", "27.5618")
                .putString("Title4Map", TITLE).commit();

        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        // the info window with the title is on screen, inside the map fragment's view
        TextView title = findText(activity.findViewById(R.id.map), TITLE);
        assertNotNull("no view reads the title", title);
        assertTrue(title.isShown());

        // the map the activity was handed: the same one any later getMapAsync gets
        SupportMapFragment fragment = (SupportMapFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array holds the map because the lambda can only capture effectively final
        // locals.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // Idling the main looper delivers the getMapAsync callback before the map is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, map[0].getMarkers().size());
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(TITLE, marker.getTitle());
        assertEquals(53.9021, marker.getPosition().latitude, 1e-9);
        assertEquals(27.5618, marker.getPosition().longitude, 1e-9);
        assertEquals(53.9021, map[0].getCameraTarget().latitude, 1e-9);
        assertEquals(27.5618, map[0].getCameraTarget().longitude, 1e-9);
        // The camera is centred on the marker at zoom 15.
        assertEquals(15f, map[0].getCameraZoom(), 0);
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        // The search is depth-first and returns the first match, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
