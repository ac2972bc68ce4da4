/*
 * Robolectric tests of the audio screen Audio597522 and the parts it is built from. The first test
 * saves shuffle and repeat-one modes, then opens the screen and checks the toolbar, the controls,
 * the track rows and the indicator tints. The other tests check SlidingPanel's duration attribute,
 * TimeFormatter's output, the parent check behind the Up button, and PlaylistListAdapter's row
 * styling and callbacks on a bare activity. Each test builds its own activity.
 */
package com.dorrazo.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class ScreenTest {
    /** The screen with a parent list of the test's choice. */
    public static class ChildScreen extends Audio597522 {
        /**
         * Package-private and mutable so the Up test can replace it between checker calls on one
         * instance; the empty default is the no-parent case.
         */
        String[] parents = new String[0];

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    /**
     * The cast is unchecked, so the id must name a TextView under root; a missing id fails with a
     * NullPointerException rather than an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void openTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so these values are stored before setup() runs onCreate and
        // the screen can read them as it starts.
        app.getSharedPreferences("com.dorrazo.mp3.offline.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // before they are counted.
        Audio597522 activity = Robolectric.buildActivity(Audio597522.class).setup().get();
        // Checks below depend on work that only finishes after this call.
        AppHost.idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio597522_activity_title), toolbar.getTitle().toString());
        // No parent is named, so there is no Up.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Before any track plays, play is shown and pause is not.
        assertTrue(activity.findViewById(R.id.music_controls).isShown());
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertFalse(activity.findViewById(R.id.pause).isShown());

        String[] titles = activity.getResources().getStringArray(R.array.Audio597522_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Each title needs a row already laid out, so all rows must fit on the test screen; more
        // titles than fit would leave rows unbound and fail this count.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.track_row_title));
        }
        // With no current track the title shows no_track and both times read 0:00, TimeFormatter's
        // form of zero.
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));

        // Modes that are on take the controls' colour (off would be the dimmer secondary one).
        int controlColor = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
        // SRC_IN tints the icon's opaque pixels with the colour; the filters compare by colour and
        // mode, so an indicator in the off colour fails here.
        PorterDuffColorFilter on = new PorterDuffColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(on, repeat.getColorFilter());
        // Repeat of one track is checked through the resource the icon was inflated from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void slidingPanelInflatesWithItsDuration() {
        Context app = RuntimeEnvironment.getApplication();
        AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        // The attribute arrives as the string 500 and must parse into the int field; with no
        // attribute the field falls back to 300.
        assertEquals(500, (int) ReflectionHelpers.getField(new SlidingPanel(app, set), "duration"));
        AttributeSet unset = Robolectric.buildAttributeSet().build();
        assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(app, unset), "duration"));
    }

    @Test
    public void timesReadAsMinutesAndSecondsOrHours() {
        // Milliseconds drop to whole seconds, so 59999 reads 0:59, not 1:00. Below an hour the
        // form is m:ss with unpadded minutes (3599000 is 59:59); from 3600000 an hour field
        // appears and minutes are padded, so 3723000, that is 1 h 2 min 3 s, gives 1:02:03.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void upNeedsAParentThatIsADeclaredActivity() {
        // Built without setup(), so no lifecycle callback runs before the checker reads the parent
        // list.
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).get();
        AndromoActivity.ActivityChecker checker = new AndromoActivity.ActivityChecker();
        // An empty list fails, and so does a name with no declared activity; one declared activity
        // anywhere in the list is enough, even after a missing one.
        assertFalse(checker.check(screen, "material"));
        screen.parents = new String[]{"com.dorrazo.mp3.offline.NoSuchScreen"};
        assertFalse(checker.check(screen, "material"));
        screen.parents = new String[]{"com.dorrazo.mp3.offline.NoSuchScreen", Audio597522.class.getName()};
        assertTrue(checker.check(screen, "material"));
    }

    @Test
    public void rowsMarkTheCurrentTrackAndReportTapsAndLongPresses() {
        // A plain Activity is enough: the adapter gets only a context, the two listeners and the
        // playlist.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        // Index 1 makes B the current track, the one row expected in bold.
        playlist.setCurrentIndex(1);
        // These lists record the positions the listeners receive, so the calls can be checked
        // after they run.
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistListAdapter(activity, new PlaylistListAdapter.TrackClickListener() {
            @Override
            public void onTrackClicked(int position) {
                taps.add(position);
            }
        }, new PlaylistListAdapter.TrackMenuListener() {
            @Override
            public void onTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                menu.add(0, position, 0, "Track info");
            }
        }, playlist));
        activity.setContentView(list);
        // A RecyclerView creates rows only during layout, so a fixed 480 by 800 measure and layout
        // is what makes getChildAt return the three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.track_row_title);
            // Only the current row's title is bold; the null check covers rows whose title has no
            // typeface set.
            assertEquals(i == 1, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
        }
        // Tapping row 2 passes position 2 once; long-pressing row 0 must report the press as
        // handled and hand position 0 to the menu listener.
        list.getChildAt(2).performClick();
        assertEquals(List.of(2), taps);
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals(List.of(0), menus);
    }
}
