package com.tortetro.zimly.ui.connection;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts the PIN form; on success it returns RESULT_PIN, RESULT_ZCTOKEN and RESULT_SERVER with
 * RESULT_OK.
 */
public class PinLoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the fragment manager restores the form, and
        // adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PinLoginFragment()).commit();
        }
    }
}
