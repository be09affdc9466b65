/*
 * Test helpers that open activities in Robolectric, run their background work on one thread, and
 * wait for it, with static state shared by every test in the JVM. open installs an AsyncTask
 * executor that only queues runnables, so idle decides when they start: it drains the main looper
 * first, then hands every queued runnable to the background thread. waitUntil repeats idle and a
 * check until a deadline, and settle, tap and dialog build on it to act and read results as a user
 * sees them. Call service() before any screen that reaches the card center, because it sets the
 * URL property those screens read.
 */
package by.cysavik.trueClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import cardcenter.CardCenterService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens in tests as a user would: open, tap a row, wait, read dialogs. */
final class Screens {

    static CardCenterService service;

    /** Starts the service stand-in once and points the app at it. */
    static CardCenterService service() throws Exception {
        if (service == null) service = CardCenterService.start(0);
        // Set on every call, not only the first, so calling service() after serviceDown() restores
        // the URL.
        System.setProperty("trueClient.serviceUrl", "http://127.0.0.1:" + service.port() + "/");
        return service;
    }

    /** Points the app at a port where nothing listens. */
    static void serviceDown() {
        // The service keeps running and only the URL changes, until service() is called again.
        System.setProperty("trueClient.serviceUrl", "http://127.0.0.1:9/");
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent());
    }

    /**
     * One thread, so dispatched tasks run one at a time in queue order.
     */
    static final Executor background = Executors.newSingleThreadExecutor();
    static final List<Runnable> queued = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Background tasks start only when the test idles, after the screen's first layout, as a
        // device's network replies come after the first frame.
        ShadowPausedAsyncTask.overrideExecutor(task -> { synchronized (queued) { queued.add(task); } });
        // setClass replaces any component the intent already carries, so an intent from follow and
        // a blank one both end up targeting type.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Opens the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        assertTrue("no activity started", next != null && type.getName().equals(next.getComponent().getClassName()));
        return open(type, next);
    }

    static void idle() {
        // The looper runs first, so posted results and UI updates land before new tasks start; a
        // task queued while it drains is dispatched in this same call.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (queued) {
            queued.forEach(background::execute);
            queued.clear();
        }
    }

    /** Runs the main looper until the condition holds; background tasks and HTTP calls go on meanwhile. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // If the condition never holds, this makes at most about 750 passes (15000 ms at 20 ms of
        // sleep each) and then fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the screen's background task has finished. */
    static void settle(BaseListView screen) throws InterruptedException {
        // threadTask is static, so this waits on the last task that any BaseListView started, not
        // only this screen's.
        waitUntil(() -> screen.progressBar.getVisibility() != View.VISIBLE
                && (BaseListView.threadTask == null || BaseListView.threadTask.getStatus() == android.os.AsyncTask.Status.FINISHED));
    }

    static int row(BaseListView screen, String title) {
        for (int i = 0; i < screen.cells.size(); i++) {
            if (title.equals(screen.cells.get(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps a row of the screen's list, as the row's touch listener does. */
    static void tap(BaseListView screen, int position) {
        CellItem cell = screen.cells.get(position);
        // Rows the adapter has not drawn have a null layout, so a new empty View is passed
        // instead; position is used as both the position and the id.
        screen.fItemClickListener(cell.layout != null ? cell.layout : new View(screen), position, position);
        idle();
    }

    static void tap(BaseListView screen, String title) {
        tap(screen, row(screen, title));
    }

    /** The message of the dialog on screen, or null. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog counts: once it is dismissed this gives null, even if an older
        // dialog still shows.
        if (dialog == null || !dialog.isShowing()) return null;
        // A dialog without the standard message view gives null.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static String waitDialog() throws InterruptedException {
        waitUntil(() -> dialog() != null);
        return dialog();
    }
}
