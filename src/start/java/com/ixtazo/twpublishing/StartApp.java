/*
 * Runs as a Robolectric test method so that the real activities work off-device. The start needs
 * two JVM properties. publisher.data is the server's data directory and is required. port is
 * optional and defaults to 8080. The API URL preference is written before the launcher activity is
 * built, so its first requests go to PublisherServer. The home list is then polled, the window
 * laid out at a fixed 480×800, printed and drawn. The server is stopped at the end.
 */
package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.publisher.PublisherServer;

/**
 * The app's start, as its host does it: the publisher stand-in is started, the manifest's
 * launcher activity is launched against it under Robolectric, and what the home screen shows is
 * printed and drawn to target/home.png. Run with the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // System.getProperty returns null when publisher.data is unset, and new File(null) then
        // throws a NullPointerException before anything starts.
        PublisherServer server = new PublisherServer(new File(System.getProperty("publisher.data")));
        server.start(Integer.getInteger("port", 8080));
        TWPreferencesHelper.saveStringValue(RuntimeEnvironment.getApplication(), server.baseUrl(),
                TWPreferencesHelper.UserPrefs.UD_APIURL);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity matching MAIN/LAUNCHER in this package. An empty result makes
        // get(0) throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.listContentPackages);
        long end = System.currentTimeMillis() + 20000;
        // Robolectric's main looper is paused, so idle() has to run the posted callbacks, and the
        // sleep gives background work time. After 20 seconds the run goes on with whatever the
        // list holds, even nothing.
        while (list.getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        // An exact 480×800 measure and layout gives the rows and the drawing a fixed size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Home screen (" + activityClass.getSimpleName() + ", server " + server.baseUrl() + "):");
        // getChildCount counts only the rows the ListView laid out, so only rows that fit within
        // 800 px are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txtDate)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txtDownloaded)).getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        FileOutputStream out = new FileOutputStream("target/home.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to target/home.png");
        // Reached only when every step before succeeded.
        server.stop();
    }
}
