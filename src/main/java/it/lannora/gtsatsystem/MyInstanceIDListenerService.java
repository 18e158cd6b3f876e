package it.lannora.gtsatsystem;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the token stored in the application up to date.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String DEBU_TAG = "MyInstanceIDLS";

    /**
     * Store the registration token in the application.
     *
     * @param token  The new token.
     */
    private void sendRegistrationToServer(String token) {

        // This only hands the token to the application. Nothing is sent from this method.
        ApplicationController application = ApplicationController.getInstance();

        // user save key
        application.setGCMToken(token);
    }

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        GtLog.i(DEBU_TAG, String.format("Refreshed token: %s", refreshedToken));

        sendRegistrationToServer(refreshedToken);
    }

}
