/*
 * A single Robolectric test that launches Audio597522 through AppHost and lets its posted service
 * starts and binds run. It then renders the window into a PNG and prints the toolbar title, the
 * attached playlist rows and the player's track and time texts. It passes unless a step throws or
 * the window is not shown.
 */
package com.dorrazo.mp3.offline;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: opens the launcher screen, prints what it shows and writes target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Audio597522 activity = Robolectric.buildActivity(Audio597522.class).setup().get();
        AppHost.idle();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Measures and lays out at exactly the screen size. With w360dp-h640dp at xhdpi (2 px per
        // dp) that is 720 by 1280 pixels, which is also the bitmap's size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or this throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached are its children, so a long playlist prints just
        // the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i), R.id.track_row_title));
        }
        System.out.println("Track: " + text(decor, R.id.track_title));
        System.out.println("Time: " + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));
        System.out.println("Screenshot: target/screenshot.png");
        assertTrue(decor.isShown());
    }

    /**
     * Throws if the view is absent or is not a TextView.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
