/*
 * Checks navigation from the main menu and the contacts screen through the intents Robolectric
 * records instead of starting. It also checks the right-swipe back gesture on the top strip, which
 * swipeRight produces by feeding raw touch events to the strip view.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static by.cysavik.trueClient.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void mainMenuOpensItsScreensAndTheRegisterPage() {
        MainActivity menu = open(MainActivity.class);
        assertEquals("Главное меню", menu.getSupportActionBar().getTitle());
        tap(menu, "Login");
        follow(menu, Login.class);
        tap(menu, "Information By Card");
        follow(menu, RequestCard.class);
        tap(menu, "Contacts");
        follow(menu, Contacts.class);
        tap(menu, "Registration");
        // Registration opens an external view intent instead of an app screen.
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/Account/Register?class=-reg%20btn%20btn-link", browser.getDataString());
    }

    @Test
    public void contactsDialTheTappedNumberAndMailTheOffice() {
        Contacts contacts = open(Contacts.class);
        // Position 3 is a phone row, and tapping it opens the dialer on that number.
        tap(contacts, 3);
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+375290000003", dial.getDataString());

        tap(contacts, "Contacts Email Link");
        // Mail goes through a chooser that wraps a send intent addressed to the office.
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tap(contacts, "Contacts Fax");
        // The fax row starts nothing.
        assertNull(shadowOf(contacts).getNextStartedActivity());
    }

    @Test
    public void rightSwipeGoesBackExceptOnTheRootScreen() {
        MainActivity menu = open(MainActivity.class);
        swipeRight(menu.findViewById(R.id.imageView));
        // The root menu ignores the swipe and stays open, while Contacts finishes on the same
        // gesture.
        assertFalse(menu.isFinishing());

        Contacts contacts = open(Contacts.class);
        swipeRight(contacts.findViewById(R.id.imageView));
        assertTrue(contacts.isFinishing());
    }

    static void swipeRight(View strip) {
        // One gesture sharing downTime t: down at x 10, a move to 200 after 50 ms and up at 400
        // after 100 ms. y drifts by only 2 px, so this is a fast rightward move.
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 6, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 7, 0));
    }
}
