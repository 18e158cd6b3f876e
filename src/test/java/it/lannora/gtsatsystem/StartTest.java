package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The start and the session kept in AppData.txt across starts.
 */
public class StartTest extends StandInTest {

    @Test
    public void startsLoggedOutOnTheLoginPage() {
        MainActivity activity = start();
        assertNotNull(app().fontIconSL);
        assertNotNull(app().fontIconAW);
        assertFalse(app().isLoggedIn());
        assertEquals(Collections.emptyList(), LoginTest.tabTitles(activity));
        assertTrue(activity.findViewById(R.id.userText).isShown());
        assertTrue(activity.findViewById(R.id.passwordText).isShown());
    }

    @Test
    @Config(qualifiers = "h800dp") // room in the drawer for all its rows
    public void startsWithTheSavedSession() {
        int observers = app().getObserver().countObservers();
        logIn(); // the login chain saves AppData.txt
        controller.pause().stop().destroy();
        assertEquals(observers, app().getObserver().countObservers()); // the screen and its tabs stop observing
        // A new start: of the session, only what AppData.txt holds comes back.
        app().clearData();
        app().setLoggedState(false);
        app().loadData();
        MainActivity activity = start();

        assertEquals(Arrays.asList("Map", "Dashboard", "Requests", "Options", "History"), LoginTest.tabTitles(activity));
        View drawer = activity.findViewById(R.id.RecyclerView);
        assertEquals(Arrays.asList("Flotta Nord", "Nautica"), LoginTest.texts(drawer, R.id.rowFleetText));
        assertEquals(Arrays.asList("Furgone 01", "Mario personale", "Barca Sole"),
                LoginTest.texts(drawer, R.id.rowAliasText));
        assertEquals("Furgone 01", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(qualifiers = "h800dp") // room in the drawer for all its rows
    public void sessionKeptUntilTheAppVersionChanges() throws Exception {
        MainActivity activity = logIn();
        activity.findViewById(R.id.RecyclerView).findViewWithTag("100002").performClick();
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        // A new start, with another contract and logged out in memory: AppData.txt decides.
        app().setCurrentContract("100001");
        app().setLoggedState(false);
        app().loadData();
        assertTrue(app().isLoggedIn());
        assertEquals("Mario personale", app().getCurrentDeviceAlias());

        File file = new File(app().getFilesDir(), "AppData.txt");
        String stored = new String(Files.readAllBytes(file.toPath()));
        assertFalse(stored.contains("secret")); // the password is not kept on the device
        JSONObject saved = new JSONObject(stored);
        saved.put("app_version", saved.getInt("app_version") + 1);
        Files.write(file.toPath(), saved.toString().getBytes());
        app().loadData();
        assertFalse(app().isLoggedIn());
        MainActivity updated = start();
        assertEquals("mario.rossi", ((EditText) updated.findViewById(R.id.userText)).getText().toString());
        assertEquals("", ((EditText) updated.findViewById(R.id.passwordText)).getText().toString());
    }
}
