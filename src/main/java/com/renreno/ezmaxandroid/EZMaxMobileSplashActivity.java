/*
 * Starts the web screen and then finishes itself, so going back from the web screen does not
 * return to this launcher.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the web screen and finishes.
 */
public class EZMaxMobileSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, EZMaxWebActivity.class));
        finish();
    }
}
