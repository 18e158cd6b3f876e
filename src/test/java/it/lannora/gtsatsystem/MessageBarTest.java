package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/**
 * The message bar of MainActivity (job 16): messages by priority, hidden by their timeout or a tap.
 */
public class MessageBarTest extends StandInTest {

    @Test
    public void higherPriorityStaysUntilTimeoutOrTap() {
        MainActivity activity = start();
        MessagesHandler messages = app().getObserver();
        messages.setMessage(new Message("Error", "Error", "no network", 5000, "Show"));
        messages.setMessage(new Message("Info", "Info", "updating", 0, "Show"));
        assertEquals("no network", shown(activity));
        // An equal priority replaces it, and its own timeout starts.
        idle(3000);
        messages.setMessage(new Message("Success", "Success", "logged in", 5000, "Show"));
        idle(2500);
        assertEquals("logged in", shown(activity));
        idle(3000);
        assertNull(shown(activity));

        messages.setMessage(new Message("Info", "Info", "updating", 0, "Show"));
        assertEquals("updating", shown(activity));
        messages.setMessage(new Message("Warning", "Warning", "low battery", 0, "Show"));
        assertEquals("low battery", shown(activity));
        idle(60000);
        assertEquals("low battery", shown(activity));
        View bar = activity.findViewById(R.id.message_body);
        while (!bar.hasOnClickListeners()) {
            bar = (View) bar.getParent();
        }
        bar.performClick();
        assertNull(shown(activity));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The body of the message bar, null when the bar is hidden. */
    private static String shown(MainActivity activity) {
        TextView body = activity.findViewById(R.id.message_body);
        return body.isShown() ? body.getText().toString() : null;
    }
}
