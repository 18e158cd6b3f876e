package it.lannora.gtsatsystem;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen: shows MyPreferencesFragment as its whole content. The ringtone picker's result
 * reaches the fragment directly, as the fragment starts it.
 */
public class PreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a rotation the manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyPreferencesFragment())
                    .commit();
        }
    }
}
