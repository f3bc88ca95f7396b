/*
 * Runs the podcast screen and then the audio player screen against a local HTTP server on
 * PodcastHost.PORT and one shared TestHost, printing each screen's visible rows and saving a
 * rendering of it. The shared host keeps one service instance per class, so services made for the
 * first screen are reused by the second. Both hosts are shut down in the finally block even when a
 * screen throws.
 */
package com.ixnetra.oraisomulih;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (mvn test -Dtest=StartApp; the default test run leaves it out): runs the two
 * launcher screens under Robolectric with the podcast host stand-in serving the feed and real
 * service instances behind them, prints each screen's rows and writes its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PodcastHost podcastHost = PodcastHost.start(PodcastHost.PORT, new File("stubs/podcast-host"));
        // With no actions the host hears no broadcasts; it is built for its constructor, which
        // makes it the open host so binds reach real service instances.
        TestHost host = new TestHost();
        try {
            show(host, Podcast_1614931933_5fdf416a67.class, "podcast");
            show(host, Audioplayer_1614930864_7fb813b52d.class, "audio-player");
        } finally {
            host.close();
            podcastHost.stop();
        }
    }

    /** Launches a screen, lets its playlist load or expand, then prints its rows and draws it. */
    private static void show(TestHost host, Class<? extends Activity> screen, String name)
            throws IOException, InterruptedException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The wait is capped at 20 seconds; if no rows arrive by then the loop just ends and
        // whatever is laid out is printed and drawn.
        long end = System.currentTimeMillis() + 20000;
        do {
            host.run();
            // The pause gives work on other threads, such as the feed download, time to finish
            // between looper pumps.
            Thread.sleep(10);
        } while ((rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0)
                && System.currentTimeMillis() < end);
        // One more pump after items arrive lets layout and other posted work bind the rows before
        // they are read.
        host.run();
        System.out.println(activity.getTitle() + ":");
        // getChildCount counts only the row views laid out in the visible area, not every adapter
        // item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_date)
                    + " | " + text(row, R.id.row_status));
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which comes from the class's screen qualifiers;
        // native graphics mode makes the draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
        // The activity is torn down before the next screen starts.
        controller.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        // Every row must hold TextViews with these ids, or this throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
