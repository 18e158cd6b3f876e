package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends StandInTest {

    @Test
    public void logInShowsTabsAndDrawer() {
        MainActivity activity = logIn();
        assertEquals("Furgone 01", activity.getSupportActionBar().getTitle().toString());
        assertTrue(app().isLoggedIn());
    }
}
