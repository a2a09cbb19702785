/*
 * Shows an about screen whose version text view reads the app name, a space, then the installed
 * package's version name. The layout comes from the class annotation, and the text view field is
 * filled only through the injection call in onCreate.
 */
package com.ixroria.tpms;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.LayoutId;
import com.branetix.android.comm.view.annotation.ViewId;

@LayoutId(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @ViewId(R.id.tvVersion)
    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.about);
        // Must run before tvVersion is used on the next lines, because this class never assigns
        // that field itself.
        ViewInject.inject(this);
        String appName = getString(R.string.app_name);
        tvVersion.setText(appName + " " + getVersionName());
    }

    private String getVersionName() {
        // If the package lookup fails this stays null, and the concatenation in onCreate then
        // shows the text "null" after the app name.
        String versionName = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
