/*
 * Drives MessagesHandler directly and checks the message bar and progress bar on MainActivity.
 * idle advances the main looper's clock, so timeouts run without real waiting. The first test
 * covers message priority, timeouts and dismissal by tap. The second opens and closes the progress
 * bar, both by message and by timeout.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

/**
 * The message bar and progress bar of MainActivity: messages by priority, hidden by their
 * timeout or a tap; the progress bar shown and closed.
 */
public class MessageBarTest extends StandInTest {

    @Test
    public void higherPriorityStaysUntilTimeoutOrTap() {
        MainActivity activity = start();
        MessagesHandler messages = app().getObserver();
        messages.setMessage(new Message("Error", "Error", "no network", 5000, "Show"));
        // An Info message arriving while an Error is shown does not replace it.
        messages.setMessage(new Message("Info", "Info", "updating", 0, "Show"));
        assertEquals("no network", messageShown(activity));
        // An equal priority replaces it, and its own timeout starts.
        idle(3000);
        messages.setMessage(new Message("Success", "Success", "logged in", 5000, "Show"));
        // This is 5500 ms after the Error but only 2500 ms after the Success message, and the text
        // is still shown, so the timeout restarted with the new message.
        idle(2500);
        assertEquals("logged in", messageShown(activity));
        // 5500 ms after the Success message, its 5000 ms timeout has hidden the bar.
        idle(3000);
        assertNull(messageShown(activity));

        messages.setMessage(new Message("Info", "Info", "updating", 0, "Show"));
        assertEquals("updating", messageShown(activity));
        // Warning outranks Info. With a timeout of 0, the message is still shown after 60 seconds.
        messages.setMessage(new Message("Warning", "Warning", "low battery", 0, "Show"));
        assertEquals("low battery", messageShown(activity));
        idle(60000);
        assertEquals("low battery", messageShown(activity));
        View bar = activity.findViewById(R.id.message_body);
        // The click listener sits on an ancestor of the text view, so the loop climbs parents
        // until it finds a view with a listener.
        while (!bar.hasOnClickListeners()) {
            bar = (View) bar.getParent();
        }
        bar.performClick();
        assertNull(messageShown(activity));
    }

    @Test
    public void progressBarShownUntilClosedOrItsTimeEnds() {
        MainActivity activity = start();
        View progress = activity.findViewById(R.id.progressBar);
        MessagesHandler messages = app().getObserver();
        // A progress bar shown without a timeout stays visible until a Close message.
        messages.setMessage(new Message("ProgressBar", "Show"));
        idle(60000);
        assertEquals(View.VISIBLE, progress.getVisibility());
        messages.setMessage(new Message("ProgressBar", "Close"));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // With a 2000 ms timeout the progress bar hides itself; 2500 ms is past that.
        messages.setMessage(new Message("ProgressBar", "", "", 2000, "Show"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(2500);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
