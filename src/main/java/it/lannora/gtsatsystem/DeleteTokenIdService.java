/*
 * IntentService that, on its worker thread, deletes the Firebase instance ID and then asks for a
 * new token. An IOException from the delete is logged, and the token request is then skipped.
 */
package it.lannora.gtsatsystem;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class DeleteTokenIdService extends IntentService {

    private static final String DEBUG_TAG = "DeleteTokenIdService";

    public DeleteTokenIdService() {
        super("DeleteTokenIdService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GtLog.i(DEBUG_TAG, "Delete and refresh Token ID!");
            FirebaseInstanceId.getInstance().deleteInstanceId();
            FirebaseInstanceId.getInstance().getToken();
            } catch (IOException e) {
                GtLog.printStackToLog(DEBUG_TAG, "Delete ID", e);
            }

    }
}
