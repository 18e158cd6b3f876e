package it.lannora.gtsatsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.server.StandIns;

/**
 * Base of the tests that run the app against the stand-in servers on the sample data, started
 * in-process for each test and reached through the gtsatsystem.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandIns servers;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServers() throws Exception {
        servers = StandIns.start(0, "stubs/data/sample.json");
        System.setProperty("gtsatsystem.server", servers.url());
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    protected static ApplicationController app() {
        return ApplicationController.getInstance();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Types the credentials in the login tab and taps the button, as a user does. */
    protected static void typeLogin(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.userText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    /** Starts the app and logs in with the sample user; returns once fleets and requests arrived. */
    protected MainActivity logIn() {
        MainActivity activity = start();
        typeLogin(activity, "mario.rossi", "secret");
        waitFor(() -> app().isLoggedIn() && app().getCurrentContract() != null
                && app().getCurrentContract().getCountRequests() > 0);
        return activity;
    }

    /** Runs the main looper until the condition holds, while the stand-ins answer on their threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
