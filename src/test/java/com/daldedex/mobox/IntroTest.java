/*
 * Robolectric tests of the intro slide and the help tour, started both at first start and from
 * About. The tour check reads the ShowcaseView's private fields by reflection and compares, step
 * by step, the highlight centre and text with the expected view. shown and at build strings in the
 * same "x,y text" format, so a step passes only when position and text both match.
 */
package com.daldedex.mobox;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.daldedex.mobox.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String shown(ShowcaseView sv) {
        // One second of main-looper time is run first so the showcase has moved and redrawn before
        // its fields are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Object drawer = ReflectionHelpers.getField(sv, "textDrawer");
        return sv.getShowcaseX() + "," + sv.getShowcaseY() + " " + ReflectionHelpers.getField(drawer, "textString");
    }

    /**
     * The expected string: the view's centre in window coordinates, with x replaced by offsetX
     * when that is non-zero. y is always the centre.
     */
    private static String at(View v, int offsetX, String text) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        return (offsetX != 0 ? offsetX : p[0] + v.getWidth() / 2) + "," + (p[1] + v.getHeight() / 2) + " " + text;
    }

    /** Plays the whole tour, one tap a step, then presses the showcase's button. */
    private void tour(MoboxIntro intro) {
        HelpFragment help = (HelpFragment) intro.getSupportFragmentManager().findFragmentById(R.id.intro_container);
        ShowcaseView sv = ReflectionHelpers.getField(help, "showcaseView");
        View root = help.getView();
        // Before any tap the first step already highlights the navigation button with help_home.
        assertEquals(at(root.findViewById(R.id.mNavButtonView), 0, app.getString(R.string.help_home)), shown(sv));
        List<String> seen = new ArrayList<>();
        for (Object o : (List<?>) ReflectionHelpers.getField(help, "helpSteps")) {
            HelpStep step = (HelpStep) o;
            long t = SystemClock.uptimeMillis();
            // A touch released 2000 px right of the showcase, near the top, is sent to move the
            // tour on by one step.
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, sv.getShowcaseX() + 2000, 5, 0));
            assertEquals(at(root.findViewById(step.viewId), step.offsetX, step.text), shown(sv));
            seen.add(step.text);
        }
        // The tour has 8 steps, and one of them is help_item_edit.
        assertEquals(8, seen.size());
        assertTrue(seen.contains(app.getString(R.string.help_item_edit)));
        // The showcase's own button ends the tour, and the intro activity must then be finishing.
        sv.findViewById(R.id.showcase_button).performClick();
        idle();
        assertTrue(intro.isFinishing());
    }

    // First start opens the intro slide, then the tour; its button ends it and the app opens
    @Test
    public void firstStartIntroAndTour() {
        launch();
        Intent[] started = new Intent[1];
        // Polls until the app starts an activity. The first one must be the intro.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MoboxIntro.class.getName(), started[0].getComponent().getClassName());
        // The first-start flag has to be cleared, so later starts skip the intro.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstStart", true));
        MoboxIntro intro = Robolectric.buildActivity(MoboxIntro.class, started[0]).setup().get();
        idle();
        // The container shows only the app name and the first slide's subtitle.
        assertEquals("Mobox\n" + app.getString(R.string.intro1_sub_title) + "\n",
                texts(intro.findViewById(R.id.intro_container)));
        intro.findViewById(R.id.btnNext).performClick();
        idle();
        tour(intro);
        // After an intro started at first start, the tour opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    // About's help button shows the tour alone and returns to About
    @Test
    public void helpFromAbout() {
        MainActivity a = startApp();
        dialog().dismiss();
        ListView nav = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 3 opens About; the last assertion checks that the title reads "About".
        nav.performItemClick(nav.getChildAt(3), 3, 3);
        idle();
        // Clearing the started activities makes the next read return what the Help button started.
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.btnHelp).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The default is true, so the check passes only if the extra is present and false.
        assertFalse(started.getBooleanExtra("intro", true));
        MoboxIntro intro = Robolectric.buildActivity(MoboxIntro.class, started).setup().get();
        idle();
        tour(intro);
        // From About no activity is started after the tour, and About stays on screen.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertEquals("About", a.getSupportActionBar().getTitle());
    }
}
