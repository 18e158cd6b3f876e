/*
 * Handles incoming push data messages that carry a user id, a device id, an alarm key and a
 * creation time. onMessageReceived skips payloads whose user id fails isCurrentUserId or that lack
 * a required key. It then builds a localized title and body from string resources and picks an
 * error, warning or info type from the alarm key text. While the application is visible, the
 * result goes to the shared observer as an in-app Message; otherwise sendNotification posts a
 * system notification that follows the notification, sound and vibration preferences.
 */
package it.lannora.gtsatsystem;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String DEBUG_TAG = "MyGcmListenerService";
    private static final String TAG_USER_ID = "userId";
    private static final String TAG_DEVICE_ID = "deviceId";
    private static final String TAG_ALARM_KEY = "alarmKey";
    private static final String TAG_CREATED_AT = "createdAt";

    /**
     * Set from the singleton on each received message; sendNotification reads it, so
     * sendNotification must run only after onMessageReceived has assigned it.
     */
    private ApplicationController application;

    /**
     * Check for missing arguments
     *
     * @param data
     *
     * @return true if a required argument is missing
     */
    private boolean isMissingData(Map<String, String> data) {

        // All three keys are checked and any absent one yields true; createdAt is not among them.
        boolean missing = false;

        if (!data.containsKey(TAG_USER_ID)) {
            missing = true;
        }

        if (!data.containsKey(TAG_DEVICE_ID)) {
            missing = true;
        }

        if (!data.containsKey(TAG_ALARM_KEY)) {
            missing = true;
        }

        return missing;
    }


    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     * @param title
     */
    private void sendNotification(String message, String title) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());

        // This is the master switch, and it defaults to off, so nothing is posted until the user
        // enables notifications in the preferences screen.
        boolean isNoteOn = sharedPref.getBoolean(MyPreferencesFragment.PREF_NOTIFICATION_STATE, false);

        if (!isNoteOn) {

            GtLog.i(DEBUG_TAG, "Notification not enabled");

        } else {

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the pending intent fire once; CLEAR_TOP brings an existing
            // MainActivity forward and closes the activities above it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, /* Request code */
                    intent, PendingIntent.FLAG_ONE_SHOT);

            // Falls back to the system default notification sound URI when no sound was chosen;
            // the URI is applied only if sound is enabled.
            String uriSound = sharedPref.getString(MyPreferencesFragment.PREF_NOTIFICATION_SOUND_URI, "content://settings/system/notification_sound");

            Uri soundUri = Uri.parse(uriSound);

            boolean isSoundOn = sharedPref.getBoolean(MyPreferencesFragment.PREF_NOTIFICATION_SOUND_EN, false);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_gt_logo).setContentTitle(title).setContentText(message).setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            if (isSoundOn) {
                notificationBuilder.setSound(soundUri);
            }

            // Off and on durations in milliseconds, starting off: 0 delay, 500 on, 200 off, 200
            // on, 200 off, 500 on, 1000 off.
            long[] mVibratePattern = { 0, 500, 200, 200, 200, 500, 1000 };

            // vibrate support
            Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

            boolean hasVibro = sharedPref.getBoolean(MyPreferencesFragment.PREF_NOTIFICATION_VIBRATION_EN, false);

            // Vibration is added only when the device has a vibrator and the user has enabled it.
            if (v.hasVibrator() && hasVibro) {
                notificationBuilder.setVibrate(mVibratePattern);
            }

            // notification led
            notificationBuilder.setLights(Color.CYAN, 250, 100);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id of 0 makes each new alarm replace the previous notification instead of
            // stacking.
            notificationManager.notify(0, /* ID of notification */
                    notificationBuilder.build());
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {

        application = ApplicationController.getInstance();

        String from = message.getFrom();

        String messageInfo = String.format("From: %s \n%s\n%s\n%s", from, message.getData(), message.toString(), message.getMessageType());
        GtLog.i(DEBUG_TAG, messageInfo);

        Map<String, String> data = message.getData();

        // Only the data payload is processed; a message with an empty data map is ignored.
        if (data.size() > 0) {

            // The user id is compared before isMissingData runs, so a payload without userId
            // passes null here.
            if (application.isCurrentUserId(data.get(TAG_USER_ID))) {

                if (this.isMissingData(data)) { // arguments check
                    return;
                }

                try {

                    String deviceAlias = application.getAliasFromId(data.get(TAG_DEVICE_ID));
                    String alarmKey = data.get(TAG_ALARM_KEY);

                    // The alarm key names a string resource in the app package; an unknown key
                    // yields id 0, getText then throws, and the catch below logs it.
                    int resId = application.getResources().getIdentifier(alarmKey, "string", "it.lannora.gtsatsystem");
                    String alarmString = (String)application.getResources().getText(resId);

                    // The resource text is used as a format string, with the device alias as its
                    // argument.
                    String alarmText = String.format(alarmString, deviceAlias);

                    String title = application.getResources().getString(R.string.aps_title_alarm);
                    String type = Message.MESSAGE_TYPE_ERROR;

                    // The type defaults to error with the alarm title. Keys containing anomaly
                    // become warnings and keys containing event become info, and anomaly is tested
                    // first, so a key containing both words is a warning.
                    if (alarmKey.contains("anomaly")) {
                        title = application.getResources().getString(R.string.aps_title_anomaly);
                        type = Message.MESSAGE_TYPE_WARNING;
                    } else if (alarmKey.contains("event")) {
                        title = application.getResources().getString(R.string.aps_title_event);
                        type = Message.MESSAGE_TYPE_INFO;
                    }

                    String date = data.get(TAG_CREATED_AT);

                    String timeDate = Utility.getDateFormatted(Utility.parseDate(date), DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

                    String body = String.format("%s\n%s", alarmText, timeDate);

                    // A visible app gets an in-app Message shown for MESSAGE_TIME_LONG (5000 ms)
                    // with the Show action, passed through the observer to its listeners.
                    if (application.isVisible()) {

                        GtLog.i(DEBUG_TAG, String.format("%s\n%s", title, body));

                        Message msg = new Message(type, title, body, Message.MESSAGE_TIME_LONG, Message.MESSAGE_ACTION_SHOW);
                        this.application.getObserver().setMessage(msg);

                    } else {

                        GtLog.w(DEBUG_TAG, String.format("Notification: %s\n%s", title, body));

                        this.sendNotification(body, title);
                    }

                } catch (Exception ex) {

                    // Any failure in the resource lookup, the formatting or the date parsing drops
                    // this message after it is logged.
                    GtLog.printStackToLog(DEBUG_TAG, "Parse message", ex);
                }
            }

        }
    }

}
