/*
 * Launches the About screen under Robolectric and checks that the version line is the app name, a
 * space and the package's versionName, and that the title is the about string.
 */
package com.ixroria.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** A BaseActivity screen gets its layout and bound view through ViewInject. */
    @Test
    public void showsAppNameAndVersion() throws Exception {
        // setupActivity takes the activity through create, start and resume, so the layout is
        // bound before findViewById reads tvVersion.
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertEquals(about.getString(R.string.app_name) + " " + version,
                ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(about.getString(R.string.about), about.getTitle().toString());
    }
}
