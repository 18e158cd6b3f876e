/*
 * Provides static logging helpers over android.util.Log, chosen by a one-letter level code, where
 * any unknown code means debug. Further helpers print method names taken from an Exception's stack
 * trace. printStackToLog writes a caught exception's full trace as a warning and also sends a
 * compact version to the application's Analytics tracker as an exception hit.
 */
package it.lannora.gtsatsystem;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

public class GtLog {

    public static final String LOG_W = "W";
    public static final String LOG_I = "I";
    public static final String LOG_E = "E";
    public static final String LOG_D = "D";
    public static final String DEBUG_TAG = "GtLog";
    private static final List<String> SHOW_DEBUG = Arrays.asList(
            "ApiClient",
            "ApplicationController",
            "MapGoogleFragment",
            "ContractOptions"
    );

    public static void d(String pTag, String pMessage) {
        printLog(LOG_D, pTag, pMessage);
    }

    /**
     * Frame 0 is the method in which the exception was created.
     */
    public static String getMethodName(Exception e) {
        return e.getStackTrace()[0].getMethodName();
    }

    /**
     * Any type other than "E", "W" or "I", including null, is logged at debug level.
     */
    public static void printLog(String pType, String pTag, String pMessage) {
        if (LOG_E.equals(pType)) {
            Log.e(pTag, pMessage);
        } else if (LOG_W.equals(pType)) {
            Log.w(pTag, pMessage);
        } else if (LOG_I.equals(pType)) {
            Log.i(pTag, pMessage);
        } else {
            Log.d(pTag, pMessage);
        }
    }

    public static void i(String pTag, String pMessage) {
        printLog(LOG_I, pTag, pMessage);
    }

    public static void printMethodName(String pDebugTag) {
        // A new Exception's frames are 0 for this method, 1 for its caller and 2 for the caller's
        // caller. If a() calls this, the log reads "==> a call from b", where b is the method that
        // called a.
        Exception ex = new Exception();
        printLog(LOG_D, pDebugTag, String.format("==> %s call from %s", ex.getStackTrace()[1].getMethodName(), ex.getStackTrace()[2].getMethodName()));
    }

    public static void printMethodName(String pDebugTag, Exception ex, boolean pFull) {
        String lMethods = String.format("==> %s call from %s", ex.getStackTrace()[0].getMethodName(), ex.getStackTrace()[1].getMethodName());
        // With pFull, the names of frames 2 and onward are appended with commas. Otherwise only
        // frame 2 is appended after ">".
        if (pFull && (ex.getStackTrace().length >= 2)) {
            for (int i = 2; i < ex.getStackTrace().length; i++) {
                lMethods = String.format("%s, %s", lMethods, ex.getStackTrace()[i].getMethodName());
            }
        } else if (ex.getStackTrace().length >= 2) {
            lMethods = String.format("%s > %s", lMethods, ex.getStackTrace()[2].getMethodName());
        }
        GtLog.d(pDebugTag, lMethods);
    }

    public static void printStackToLog(String pDebugTag, String pMethodName, Exception pCaught) {
        // write on log
        StringWriter lStringWriter = new StringWriter();
        // Writes the full printed trace, including causes, at warning level.
        pCaught.printStackTrace(new PrintWriter(lStringWriter));
        printLog(LOG_W, pDebugTag, String.format("Exception (%s): %s", pMethodName, lStringWriter.toString()));

        // send tracker
        String lStackTrace = String.format("Method %s (%s:%d) ", pCaught.getStackTrace()[0].getMethodName(), pCaught.getStackTrace()[0].getClassName(), pCaught.getStackTrace()[0].getLineNumber());
        for (int lItem = 1; lItem < pCaught.getStackTrace().length; lItem++) {
            lStackTrace = String.format("%s, M: %s (%s:%d) ", lStackTrace, pCaught.getStackTrace()[lItem].getMethodName(), pCaught.getStackTrace()[lItem].getClassName(), pCaught.getStackTrace()[lItem].getLineNumber());
        }
        ApplicationController lApplication = ApplicationController.getInstance();
        Tracker lTracker = lApplication.getDefaultTracker();

        // This needs the ApplicationController instance and its tracker. Every exception passed
        // here is reported as fatal, even though it was caught.
        lTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(String.format("(%s) %s - %s at %s", pDebugTag, pCaught.getClass().getCanonicalName(), pMethodName, lStackTrace))
                        .setFatal(true)
                        .build()
        );
    }

    public static void w(String pTag, String pMessage) {
        printLog(LOG_W, pTag, pMessage);
    }
}
