/*
 * Shows a tutorial screen on start unless a saved preference has turned it off. onCreate calls
 * checkToDisplayHelp, which reads the preference, builds tutorial items from two parallel image
 * resource arrays and starts MaterialTutorialActivity for a result. onActivityResult then stores
 * whether the help should appear again, based on the returned result code.
 */
package com.ixroria.materialhelptutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ixroria.materialhelptutorial.tutorial.MaterialTutorialActivity;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Full class name, e.g. com.ixroria.materialhelptutorial.MainActivity.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Matched in onActivityResult to recognise the result of the tutorial launch.
     */
    private static final int HELP_REQUEST_CODE = 1234;

    /**
     * Gates the debug log calls in this class.
     */
    protected static boolean DEBUG = true;

    private static final String SHOWN_IN_APP_HELP_KEY = "show_in_app_help";
    private static final String LANDSCAPE = "landscape";
    private static final String PORTRAIT = "portrait";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        checkToDisplayHelp();
    }

    private void checkToDisplayHelp() {

        // Defaults to true, so help shows until a result has saved false.
        boolean showInAppHelp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SHOWN_IN_APP_HELP_KEY, true);

        if (showInAppHelp) {

            ArrayList<TutorialItem> tutItems = getTutorialItems(this);
            if (DEBUG) Log.d(TAG, "checkToDisplayHelp(): tutItems.size() = " + tutItems.size());

            // With no items, nothing is launched and the preference stays unwritten, so the check
            // repeats on each onCreate.
            if (tutItems.size() > 0) {

                Intent helpAct = new Intent(this, MaterialTutorialActivity.class);
                // Resource ids are passed, not resolved string or color values.
                helpAct.putExtra("tutorial_question_button_link", R.string.tutorial_question_button_link);
                helpAct.putParcelableArrayListExtra("tutorial_items", tutItems);
                helpAct.putExtra("tutorial_bottom_bar_color", R.color.barColor);
                helpAct.putExtra("tutorial_show_checkbox", true);
                helpAct.putExtra("tutorial_show_question_mark", true);
                helpAct.putExtra("tutorial_next_button_look", 1);

                startActivityForResult(helpAct, HELP_REQUEST_CODE);
            }
        }
    }

    private ArrayList<TutorialItem> getTutorialItems(Context context) {

        ArrayList<TutorialItem> tutorialItems = new ArrayList<>();

        TypedArray ar = context.getResources().obtainTypedArray(R.array.TutorialImages);
        TypedArray arPortrait = context.getResources().obtainTypedArray(R.array.TutorialPortraitImages);

        if (ar != null && arPortrait != null) {

            int len = ar.length();
            int lenPortrait = arPortrait.length();
            // Arrays of different length yield an empty list, so no tutorial is shown.
            if (len != lenPortrait) {
                return tutorialItems;
            }

            int[] tutImageRes = new int[len];
            int[] tutPortraitImageRes = new int[len];
            for (int i = 0; i < len; i++) {

                // An entry that is not a resource reference gives 0.
                tutImageRes[i] = ar.getResourceId(i, 0);
                tutPortraitImageRes[i] = arPortrait.getResourceId(i, 0);
            }
            // The ids were copied into plain arrays first, since a TypedArray must not be read
            // after recycle.
            ar.recycle();
            arPortrait.recycle();

            if (DEBUG) Log.d(TAG, "getTutorialItems(): tutImageRes.length = " + tutImageRes.length);
            if (tutImageRes.length > 0) {
                for (int i = 0; i < tutImageRes.length; i++) {

                    // Item i pairs the i-th entry of each array; with three entries per array this
                    // yields three items.
                    tutorialItems.add(new TutorialItem(tutImageRes[i], tutPortraitImageRes[i]));
                }
            }
        }
        return tutorialItems;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (DEBUG) Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + " resultCode = " + resultCode);

        // get help result
        if (requestCode == HELP_REQUEST_CODE) {

            // Every result code other than 1001, including a cancelled screen, saves true and
            // shows the help again on the next start.
            boolean showInAppHelp = true;
            // result code 1001 turns the help off
            if (resultCode == 1001) {

                showInAppHelp = false;
            }

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // save setting in prefs
            edit.putBoolean(SHOWN_IN_APP_HELP_KEY, showInAppHelp);
            // apply writes the change in the background without blocking.
            edit.apply();
        }
    }
}
