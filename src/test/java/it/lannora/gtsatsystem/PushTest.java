/*
 * Hands data messages to MyGcmListenerService the way the system would, and checks what the app
 * makes of them. While MainActivity is in front, the result is an in-app Message broadcast through
 * the application's observer. Once the activity is stopped, the result is a system notification
 * shaped by the notification preferences. push is the single entry point: it builds the intent,
 * collects every Message the observer reports during the service call, then detaches. alarm builds
 * the usual key and value pairs, with a fixed createdAt that the message body includes.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class PushTest extends StandInTest {

    /**
     * Stored as the sound preference and expected back as the notification's sound URI.
     */
    private static final String SOUND = "content://media/internal/audio/media/12";

    @Test
    public void alarmShownInAppWhenVisibleElseNotified() {
        MainActivity activity = logIn();

        // With the activity resumed, the push yields exactly one Message; idling lets the message
        // view update before it is read.
        assertEquals(1, push(alarm("42", "100001", "alarm_movement")).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alarm", text(activity, R.id.message_title));
        assertTrue(text(activity, R.id.message_body).startsWith("Movement alarm on Furgone 01\n"));
        // The body carries the createdAt date after the device line.
        assertTrue(text(activity, R.id.message_body).contains("2016"));

        // In the background, with notifications, sound and vibration on, a notification is posted.
        controller.pause().stop();
        // commit writes synchronously, so the service sees these values on the very next push.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(MyPreferencesFragment.PREF_NOTIFICATION_STATE, true)
                .putBoolean(MyPreferencesFragment.PREF_NOTIFICATION_SOUND_EN, true)
                .putString(MyPreferencesFragment.PREF_NOTIFICATION_SOUND_URI, SOUND)
                .putBoolean(MyPreferencesFragment.PREF_NOTIFICATION_VIBRATION_EN, true).commit();
        // In the background no Message reaches the observer.
        assertTrue(push(alarm("42", "100001", "alarm_movement")).isEmpty());
        Notification notification = notifications().getNotification(0);
        assertEquals("Alarm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("Movement alarm on Furgone 01\n"));
        assertEquals(Uri.parse(SOUND), notification.sound);
        // A fixed pattern in Android's alternating wait and vibrate durations, in milliseconds.
        assertArrayEquals(new long[] {0, 500, 200, 200, 200, 500, 1000}, notification.vibrate);
        // Tapping the notification starts MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmKeyGivesTypeAndTitle() {
        logIn();
        // The alarmKey prefix sets the type: alarm_ gives an error, anomaly_ a warning and event_
        // an info message.
        Message alarm = push(alarm("42", "100001", "alarm_movement")).get(0);
        Message anomaly = push(alarm("42", "100003", "anomaly_battery_low")).get(0);
        Message event = push(alarm("42", "999999", "event_ignition_on")).get(0);

        assertEquals(Message.MESSAGE_TYPE_ERROR, alarm.getTypeMessage());
        assertEquals(Message.MESSAGE_TYPE_WARNING, anomaly.getTypeMessage());
        assertEquals("Anomaly", anomaly.getTitleMessage());
        // Device 100003 is named by the alias of the user's contract.
        assertTrue(anomaly.getBodyMessage().startsWith("Low battery on Barca Sole\n"));
        assertEquals(Message.MESSAGE_TYPE_INFO, event.getTypeMessage());
        assertEquals("Event", event.getTitleMessage());
        // A device the user does not have is named by its id.
        assertTrue(event.getBodyMessage().startsWith("Ignition turned on for Id.999999\n"));
    }

    @Test
    public void pushForOthersIncompleteOrWithNotificationsOffShowsNothing() {
        // Logged out; then another user, no deviceId, no alarmKey, an unknown alarmKey, no data.
        MainActivity activity = start();
        assertTrue(push(alarm("42", "100001", "alarm_movement")).isEmpty());

        typeLogin(activity, "mario.rossi", "secret");
        // Pushes start only once login has finished and a contract is current.
        waitFor(() -> app().isLoggedIn() && app().getCurrentContract() != null);
        // 43 is not the logged-in user's id, 42.
        assertTrue(push(alarm("43", "100001", "alarm_movement")).isEmpty());
        assertTrue(push("userId", "42", "alarmKey", "alarm_movement").isEmpty());
        assertTrue(push("userId", "42", "deviceId", "100001").isEmpty());
        assertTrue(push(alarm("42", "100001", "alarm_unknown")).isEmpty());
        // Each of the pushes above lacks a required key or carries an unknown alarmKey; this one
        // has no data at all.
        assertTrue(push().isEmpty());

        // In the background with notifications off (the default) nothing is posted; turned on, with
        // sound and vibration off, the notification is silent.
        controller.pause().stop();
        push(alarm("42", "100001", "alarm_movement"));
        // PREF_NOTIFICATION_STATE is off unless set, so nothing is posted.
        assertEquals(0, notifications().size());
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(MyPreferencesFragment.PREF_NOTIFICATION_STATE, true).commit();
        push(alarm("42", "100001", "alarm_movement"));
        // With notifications on but the sound and vibration preferences unset, the single posted
        // notification has neither a sound URI nor a pattern.
        assertNull(notifications().getNotification(0).sound);
        assertNull(notifications().getNotification(0).vibrate);
    }

    private static String[] alarm(String userId, String deviceId, String alarmKey) {
        return new String[] {"userId", userId, "deviceId", deviceId, "alarmKey", alarmKey,
                "createdAt", "2016-03-10T14:40:00.000Z"};
    }

    /**
     * The system hands a data message (key, value, ...) to the app's messaging service; returns the
     * in-app messages it made.
     */
    private static List<Message> push(String... data) {
        // The messaging service's intent action; each key and value pair becomes a string extra,
        // so data must have an even length.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        List<Message> shown = new ArrayList<>();
        // The observer also receives other arguments; only Message instances are kept.
        Observer observer = (o, arg) -> {
            if (arg instanceof Message) {
                shown.add((Message) arg);
            }
        };
        // Attached only around the service call, so messages from other pushes never land in this
        // list.
        app().getObserver().addObserver(observer);
        // create and startCommand run onCreate and onStartCommand on the test thread, so the list
        // is complete when they return.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        app().getObserver().deleteObserver(observer);
        return shown;
    }

    private static ShadowNotificationManager notifications() {
        // The shadow exposes what was posted through the app's notification manager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
