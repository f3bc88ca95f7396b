/*
 * Checks three custom views by building them directly, attaching them to a bare activity and
 * idling the main looper: ColumnGridLayoutManager changes its span count to fit the width only on
 * large screens, ScrimInsetsLinearLayout paints a scrim over the top inset only when the
 * scrimDrawable attribute is given, and ScrollingTextView still reports focus after losing it,
 * which its marquee needs.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private static void showing(View view) {
        // setup brings the activity to resumed, and the idle runs the attach and layout passes for
        // the new content.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Span count a 1600 px wide list gets from an original 3 once it is laid out, detached and attached. */
    private static int spanCountOn(String qualifiers) {
        // The qualifiers set the screen size class and density for views made afterwards; at mdpi
        // one dp is one pixel.
        RuntimeEnvironment.setQualifiers(qualifiers);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(manager);
        FrameLayout screen = new FrameLayout(list.getContext());
        screen.addView(list, new FrameLayout.LayoutParams(1600, 400));
        showing(screen);
        // Attached again, as when the screen's view is made again: the fit starts from 3 again.
        screen.removeView(list);
        screen.addView(list, new FrameLayout.LayoutParams(1600, 400));
        // The idle runs the layout again after re-attaching, so the span count read next reflects
        // that pass.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void columnGridFitsColumnsToTheWidthOnlyOnLargeScreens() {
        // Screen 1200 px over 3 columns gives 400 px columns: 1600 px holds 4 of them.
        assertEquals(4, spanCountOn("w1200dp-h1600dp-large-mdpi"));
        // A normal screen of the same width keeps the original 3 columns.
        assertEquals(3, spanCountOn("w1200dp-h1600dp-normal-mdpi"));
    }

    private static int topPixelAfterInsets(AttributeSet attrs) {
        ScrimInsetsLinearLayout layout =
                new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), attrs);
        // The layout gets a 100 by 100 size before the insets arrive, so the draw has bounds.
        layout.layout(0, 0, 100, 100);
        // A 20 px top inset, so rows 0 to 19 are the inset area.
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 20, 0, 0)).build());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Row 60 is below the inset and must stay transparent in both cases, so only the inset
        // area is painted.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 60));
        return bitmap.getPixel(50, 10);
    }

    @Test
    public void scrimInsetsPaintTheScrimOverTheInsetsOnlyWhenGivenOne() {
        AttributeSet withScrim = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scrimDrawable, "#ffff0000").build();
        assertEquals(Color.RED, topPixelAfterInsets(withScrim));
        assertEquals(Color.TRANSPARENT,
                topPixelAfterInsets(Robolectric.buildAttributeSet().build()));
    }

    @Test
    public void scrollingTextKeepsFocusSoItsMarqueeRuns() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        ScrollingTextView title = new ScrollingTextView(row.getContext());
        View other = new View(row.getContext());
        title.setFocusable(true);
        other.setFocusable(true);
        row.addView(title);
        row.addView(other);
        showing(row);
        // Focus goes to the title and then to the other view, and the title is told its window
        // lost focus.
        title.requestFocus();
        other.requestFocus();
        title.onWindowFocusChanged(false);
        assertTrue(other.isFocused());
        // Even after all of that, the title must still report itself focused.
        assertTrue(title.isFocused());
    }
}
