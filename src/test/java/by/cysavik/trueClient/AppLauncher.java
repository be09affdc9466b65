/*
 * main runs the single launch method through JUnitCore. launch starts CardCenterService on a port
 * of its choosing and sends SOAPResolver's requests there through the system property. It then
 * finds the launcher activity's class from the package manager's launch intent and drives it
 * through setup to visible before reading the screen.
 */
package by.cysavik.trueClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cardcenter.CardCenterService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users start it, with Robolectric as the host: the service stand-in on
 * 127.0.0.1, the manifest's MAIN/LAUNCHER activity, its title and rows printed, and a picture of
 * the screen in target/launcher.png. Not a test: it asserts nothing and is not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        // Failure traces go to stderr, and the exit code is 0 only when launch passed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        CardCenterService service = CardCenterService.start(0);
        // Set before the activity is built, since SOAPResolver reads the URL on each request.
        System.setProperty("trueClient.serviceUrl", "http://127.0.0.1:" + service.port() + "/");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component names the class; asSubclass throws if it is not an
        // Activity.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent).setup().visible().get();
        // Runs what was posted to the main looper during startup before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a fresh row view; rows with no text are
            // not printed.
            collectText(list.getAdapter().getView(i, null, list), row);
            if (row.length() > 0) System.out.println("  " + row.toString().trim());
        }

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        service.stop();
    }

    static void collectText(View view, StringBuilder out) {
        // Walks depth-first, a parent's text before its children's, each piece followed by a
        // space. Buttons and edit fields count as TextViews.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
