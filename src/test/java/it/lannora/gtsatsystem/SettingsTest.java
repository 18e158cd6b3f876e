/*
 * Drives the settings screen end to end from a logged-in main activity. It opens settings from the
 * options menu, picks a map type in the list dialog, tries to switch on notifications without
 * Google Play services, and picks a notification sound through a faked ringtone-picker result. It
 * then goes back to the map and checks the new map type. The main activity's controller is paused
 * and stopped around the settings activity's lifecycle in the order Android uses when one activity
 * hands over to another. The main looper is idled after each tap so that posted work and dialogs
 * settle before the asserts.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends StandInTest {

    @Test
    public void settingsMenuChangesMapTypeNotificationsAndSound() {
        MainActivity activity = logIn();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Robolectric only records this intent and does not launch anything, so the test builds
        // the settings activity itself from the same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing main, setting up settings, then stopping main follows Android's handover order:
        // the old activity's onPause, the new one's onCreate to onResume, then the old one's
        // onStop.
        controller.pause();
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        controller.stop();
        PreferencesActivity screen = settings.get();
        // If the activity adds its fragment under another container, the cast yields null and
        // findPreference then fails.
        MyPreferencesFragment fragment = (MyPreferencesFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Dialog positions index this array: 0 must be the stored default and 2 the entry clicked
        // below.
        String[] labels = app().getResources().getStringArray(R.array.prefs_map_values);

        // The map-type row shows the stored choice's glyph and label; choosing Outdoor changes both.
        Preference mapType = fragment.findPreference(MyPreferencesFragment.PREF_MAP_SELECTION);
        assertEquals(labels[0], mapType.getSummary());
        assertEquals(app().getString(R.string.str_ic_street), text(screen, R.id.iconText));
        tap(screen, mapType);
        // Position 2 is taken to be Outdoor: labels[2], str_ic_outdoor and MAP_TYPE_TERRAIN
        // further down all depend on that order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(labels[2], mapType.getSummary());
        assertEquals(app().getString(R.string.str_ic_outdoor), text(screen, R.id.iconText));

        // Notifications need Google Play services, missing here: its dialog shows and the box goes off.
        CheckBoxPreference notification = (CheckBoxPreference) fragment.findPreference(MyPreferencesFragment.PREF_NOTIFICATION_STATE);
        tap(screen, notification);
        AlertDialog playDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(playDialog.isShowing());
        assertTrue(shadowOf(playDialog).getMessage().toString().contains("Google Play services"));
        assertFalse(notification.isChecked());
        // The default of true makes this pass only if false was actually written, not merely
        // absent.
        assertFalse(prefs.getBoolean(MyPreferencesFragment.PREF_NOTIFICATION_STATE, true));
        playDialog.dismiss();

        // The sound picked in the ringtone picker is named in the summary. The host plays only the
        // sources it is told of, so the picked sound is one of those.
        Uri chosen = Uri.parse("file:///system/media/audio/notifications/Tinkerbell.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), chosen), new ShadowMediaPlayer.MediaInfo());
        Preference sound = fragment.findPreference(MyPreferencesFragment.PREF_NOTIFICATION_SOUND_URI);
        tap(screen, sound);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Passing the recorded request intent lets Robolectric match the result to the request
        // code the picker was started with.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected summary takes the Uri's last path segment, Tinkerbell.ogg, as its format
        // argument.
        assertEquals(app().getString(R.string.prefs_notification_ringtone_summary, "Tinkerbell.ogg"), sound.getSummary());

        // Back on the map tab, the new map type is applied.
        settings.pause();
        controller.restart().resume();
        settings.stop().destroy();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map(activity).getMapType());
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private static void tap(Activity screen, Preference preference) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // getChildAt counts only visible children, so the first visible position is
                // subtracted; a row scrolled out of view gives a null view here.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the adapter holds no item that is this exact preference object, for example
        // when it sits on another screen.
        throw new AssertionError("no row for " + preference.getKey());
    }
}
