/*
 * Settings screen for notifications and map style, built from the preferences XML resource. It
 * keeps preference summaries in step with stored values: showSoundName shows the chosen ringtone
 * title and showDefaultMap shows the map name and icon. Both run at creation and again from
 * onSharedPreferenceChanged while the fragment is resumed. Turning notifications on is undone when
 * Google Play Services are unavailable, and the vibration option is disabled on devices without a
 * vibrator.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MyPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String DEBUG_TAG = "MyPreferencesFragment";

	/**
	 * These keys are looked up with findPreference, so they must match the keys in
	 * R.xml.preferences; MyGcmListenerService reads the notification keys from default shared
	 * preferences.
	 */
	public static final String PREF_NOTIFICATION_STATE = "pref_notification";
	public static final String PREF_NOTIFICATION_SOUND_URI = "pref_notification_sound_selection";
	public static final String PREF_NOTIFICATION_SOUND_EN = "pref_notification_sound";
	public static final String PREF_NOTIFICATION_VIBRATION_EN = "pref_notification_vibration";

	public static final String PREF_MAP_SELECTION = "prefs_type_map";

	/*
	 * Request code for the Play Services error dialog
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Assigned in onCreate and used by every helper, so no helper may run before onCreate.
	 */
	private ApplicationController application;

	private SharedPreferences preferences;

	private Tracker mTracker;

	/**
	 * @return true if Google Play Services are available
	 */
	private boolean checkPlayServices() {

		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

		// Any result other than SUCCESS counts as unavailable. A resolvable error shows the Play
		// Services dialog, any other error is only logged, and both return false.
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(application.getBaseContext());

		if (resultCode != ConnectionResult.SUCCESS) {

			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this.getActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				GtLog.w(DEBUG_TAG, "This device is not supported.");
			}

			return false;
		}

		GtLog.d(DEBUG_TAG, "Google Play Serices OK");

		return true;
	}
	
	
	private void showDefaultMap() {

		String[] mapNames = getResources().getStringArray(R.array.prefs_map_values);
		IconListPreferences mapType = (IconListPreferences)findPreference(PREF_MAP_SELECTION);

		// With no stored value yet, the first entry is selected and saved so that the value read
		// below is not null.
		if (mapType.getValue() == null) {
			mapType.setValueIndex(0);
		}
		
		String value = mapType.getValue();

		String icon = "";
		String summary = "";

		// Maps the stored value to an icon and to an entry of prefs_map_values by position; the
		// value 0 shares the second entry. A value matching no branch leaves both the summary and
		// the icon empty.
		if (value.equals("getronic.c63040b5")) {
			icon = getResources().getString(R.string.str_ic_street);
			summary = mapNames[0];
		}
		
		if (value.equals("getronic.map-52xfhiff") || value.equals("0")) {
			icon = getResources().getString(R.string.str_ic_sat);
			summary = mapNames[1];
		}

		if (value.equals("getronic.o542djhg")) {
			icon = getResources().getString(R.string.str_ic_outdoor);
			summary = mapNames[2];
		}

		mapType.setSummary(summary);

		mapType.setTextIcon(icon);
	}


	private void showSoundName() {

		// Uses the same fallback URI as the push service when no sound has been chosen.
		Uri ringtoneUri = Uri.parse(preferences.getString(PREF_NOTIFICATION_SOUND_URI, "content://settings/system/notification_sound"));

		Ringtone ringtone = RingtoneManager.getRingtone(application.getApplicationContext(), ringtoneUri);

		// If the stored URI gives no ringtone, the default notification ringtone is tried. If that
		// is also null, getTitle throws, the catch logs it, and the name stays empty.
		if (ringtone == null) {
			ringtone = RingtoneManager.getRingtone(application.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}

		String ringtoneName = "";

		try {
			ringtoneName = ringtone.getTitle(application.getApplicationContext());
		} catch (Exception e) {
			GtLog.printStackToLog(DEBUG_TAG, "showSoundName", e);
		}

		RingtonePreference ringtonePrefs = (RingtonePreference)findPreference(PREF_NOTIFICATION_SOUND_URI);

		// The summary resource is a format string that receives the ringtone title.
		String soundSelected = String.format(getResources().getString(R.string.prefs_notification_ringtone_summary), ringtoneName);

		ringtonePrefs.setSummary(soundSelected);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// Refreshes the sound summary after any successful activity result, whatever the request
		// code.
		if (resultCode == Activity.RESULT_OK) {

			showSoundName();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.application = ApplicationController.getInstance();

		mTracker = application.getDefaultTracker();

		// load view from xml
		addPreferencesFromResource(R.xml.preferences);

		// Must be assigned before showSoundName, which reads it.
		preferences = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());

		// show sound name in summary
		showSoundName();

		// show selected map 
		showDefaultMap();

		// disable vibration if not supported
		Vibrator vibrator = (Vibrator)application.getSystemService(Context.VIBRATOR_SERVICE);
		// Without a vibrator the option is forced off and greyed out, so the stored value stays
		// false for the push service.
		if (!vibrator.hasVibrator()) {
			CheckBoxPreference vibrationState = (CheckBoxPreference)findPreference(PREF_NOTIFICATION_VIBRATION_EN);
			vibrationState.setChecked(false);
			vibrationState.setEnabled(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// show selected map 
		showDefaultMap();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onPause()
	 */
	@Override
	public void onPause() {

		// The change listener is active only between onResume and onPause, so summaries are not
		// refreshed for changes made while paused.
		super.onPause();

		// unregister the listener
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();

		// set screen 
		mTracker.setScreenName(DEBUG_TAG);
		// Sends a screen view named after DEBUG_TAG each time the screen resumes.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// register the listener
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals(PREF_MAP_SELECTION)) {
			showDefaultMap();
		}

		if (key.equals(PREF_NOTIFICATION_SOUND_URI)) {
			showSoundName();
		}

		if (key.equals(PREF_NOTIFICATION_STATE)) {
			GtLog.i(DEBUG_TAG, "Notification");

			CheckBoxPreference notificationSate = (CheckBoxPreference)findPreference(PREF_NOTIFICATION_STATE);

			// Only switching on is checked. If Play Services are missing, the box is unchecked
			// again, which fires this listener once more with the box off.
			if (notificationSate.isChecked()) {

				if (!checkPlayServices()) {
					notificationSate.setChecked(false);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// show selected map 
		showDefaultMap();

		super.onViewCreated(view, savedInstanceState);
	}

}
