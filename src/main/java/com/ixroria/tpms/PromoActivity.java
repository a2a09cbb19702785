/*
 * Shows a promo screen with two actions. One stores true under the "haveTPMS" key in the default
 * shared preferences, then opens MainActivity and closes this screen. The other opens the
 * promo_buy_now_link string resource as a URI in any app that handles ACTION_VIEW.
 */
package com.ixroria.tpms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PromoActivity extends Activity {

    boolean haveTPMS;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout haveItTextButton = (LinearLayout) findViewById(R.id.haveItButton);
        haveItTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // apply writes the preference in the background, so the next screen can start
                // without waiting for the disk write.
                sharedPreferences.edit().putBoolean("haveTPMS", true).apply();
                Intent i = new Intent(PromoActivity.this, MainActivity.class);
                startActivity(i);
                // Finishing here keeps Back in MainActivity from returning to the promo screen.
                finish();
            }
        });

        Button buyNowButton = (Button) findViewById(R.id.buyNowButton);
        buyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no installed app can handle this URI, startActivity throws
                // ActivityNotFoundException, and nothing here catches it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.promo_buy_now_link)));
                startActivity(intent);
            }
        });
    }
}
