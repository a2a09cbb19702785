/*
 * Starts the help tutorial the way three callers do: the tpms main screen at first launch, its
 * settings' installation guide button, and the sample main screen. Each test launches the caller
 * through Host, picks the tutorial's intent out of the recorded starts, and opens
 * MaterialTutorialActivity with it by hand, since Robolectric only records the start. It then
 * pages through all three pages and passes the result back. A ticked box finishes with 1001, after
 * which the caller stores show_in_app_help as false and a fresh launch starts no tutorial.
 * tearDown destroys the services Host started.
 */
package com.ixroria.materialhelptutorial.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroria.materialhelptutorial.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.Host;

/** The help tutorial as its three callers start it. */
@RunWith(RobolectricTestRunner.class)
public class MaterialTutorialActivityTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    @Config(qualifiers = "land")
    public void firstLaunchShowsTutorialAndTickedBoxSkipsItNextTime() {
        // Host.launch also runs the looper a step, so a tutorial the activity asks for is already
        // recorded.
        com.ixroria.tpms.MainActivity main = Host.launch(com.ixroria.tpms.MainActivity.class).get();
        Intent request = tutorialStarted(main);
        MaterialTutorialActivity tutorial = open(request);
        // The "land" qualifier makes the first page use the wide image.
        assertWide(true, tutorial);
        // This caller hides the question mark.
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_question_mark).getVisibility());
        tutorial.findViewById(R.id.tutorial_checkbox).performClick();
        // With the box ticked the result is 1001; this caller's button reads NEXT, then DONE.
        assertEquals(1001, page(tutorial, "NEXT", "DONE"));

        // The request intent and result go back to the tpms screen, which turns the help
        // preference off.
        shadowOf(main).receiveResult(request, 1001, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_in_app_help", true));
        assertNull(tutorialStarted(Host.launch(com.ixroria.tpms.MainActivity.class).get()));
    }

    @Test
    public void installationGuideOpensTutorialWithoutBox() {
        // Help is off, so launching starts no tutorial and the only tutorial request found is the
        // guide's; commit writes it before the launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_in_app_help", false).commit();
        com.ixroria.tpms.MainActivity main = Host.launch(com.ixroria.tpms.MainActivity.class).get();
        NavigationView nav = main.findViewById(com.ixroria.tpms.R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(com.ixroria.tpms.R.id.settings_item_menu));
        // The step lets the settings screen show, so the guide button exists to click.
        Host.step();
        main.findViewById(com.ixroria.tpms.R.id.btnInstallationGuide).performClick();

        Intent intent = tutorialStarted(main);
        // The guide asks for the tutorial with the box hidden.
        assertFalse(intent.getBooleanExtra("tutorial_show_checkbox", true));
        MaterialTutorialActivity tutorial = open(intent);
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_checkbox).getVisibility());
        // Without a box to tick, the tutorial finishes with plain RESULT_OK.
        assertEquals(Activity.RESULT_OK, page(tutorial, "NEXT", "DONE"));
    }

    @Test
    public void sampleScreenShowsTutorialWhileHelpIsOnAndStoresResult() {
        com.ixroria.materialhelptutorial.MainActivity sample =
                Host.launch(com.ixroria.materialhelptutorial.MainActivity.class).get();
        Intent request = tutorialStarted(sample);
        MaterialTutorialActivity tutorial = open(request);
        // The default orientation is portrait, so the tall image is shown.
        assertWide(false, tutorial);
        tutorial.findViewById(R.id.tutorial_question_mark).performClick();
        // The question mark opens the link held in the string resource.
        assertEquals(tutorial.getString(R.string.tutorial_question_button_link),
                shadowOf(tutorial).getNextStartedActivity().getDataString());
        tutorial.findViewById(R.id.tutorial_checkbox).performClick();
        // The sample's button shows an arrow, then a check mark.
        assertEquals(1001, page(tutorial, "\u2192", "\u2713"));

        shadowOf(sample).receiveResult(request, 1001, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(sample).getBoolean("show_in_app_help", true));
        assertNull(tutorialStarted(Host.launch(com.ixroria.materialhelptutorial.MainActivity.class).get()));
    }

    private static MaterialTutorialActivity open(Intent intent) {
        return Robolectric.buildActivity(MaterialTutorialActivity.class, intent).setup().get();
    }

    /** The intent of the tutorial among the activities not yet seen that were started, or null. */
    private static Intent tutorialStarted(Activity activity) {
        ComponentName tutorial = new ComponentName(activity, MaterialTutorialActivity.class);
        ShadowActivity.IntentForResult started;
        // Drains the started requests: any other started activity is skipped and consumed, and
        // null comes back once none are left.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (tutorial.equals(started.intent.getComponent())) {
                return started.intent;
            }
        }
        return null;
    }

    /** The first page shows the landscape (wide) or the portrait (tall) image of the first item. */
    private static void assertWide(boolean wide, MaterialTutorialActivity tutorial) {
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        // The pager holds three pages.
        assertEquals(3, pager.getAdapter().getCount());
        Drawable image = ((ImageView) pager.getChildAt(0)).getDrawable();
        // Wide or tall is judged by comparing the drawable's intrinsic width and height.
        assertEquals(wide, image.getIntrinsicWidth() > image.getIntrinsicHeight());
    }

    /**
     * Presses next through every page, checking the button's look on the first and the last page
     * and the page on show; returns the result the tutorial finished with.
     */
    private static int page(MaterialTutorialActivity tutorial, String next, String done) {
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        TextView button = tutorial.findViewById(R.id.tutorial_next);
        assertEquals(next, button.getText().toString());
        button.performClick();
        // Two clicks from page 0 reach page 2, the last, where the button's label changes.
        button.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(done, button.getText().toString());
        assertFalse(tutorial.isFinishing());
        // A third click on the last page finishes the tutorial.
        button.performClick();
        assertTrue(tutorial.isFinishing());
        return shadowOf(tutorial).getResultCode();
    }
}
