/*
 * Shows LinkSettingsFragment as the activity's whole content.
 */
package com.welrofen.app.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Hosts the device links settings. */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a first creation. After re-creation the fragment manager restores the
        // earlier fragment, and replacing it would throw away its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LinkSettingsFragment())
                    .commit();
        }
    }
}
