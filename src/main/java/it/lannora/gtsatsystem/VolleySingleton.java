package it.lannora.gtsatsystem;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole app, made on first use. When the system property
 * "gtsatsystem.server" is set (e.g. "http://127.0.0.1:8089"), the fleet API and reverse geocoder
 * hosts are replaced by it, keeping the path.
 */
public class VolleySingleton {
    private static final String SERVER_PROPERTY = "gtsatsystem.server";
    private static final String[] SERVER_HOSTS = {"https://api.fleetservice.example", "https://reversegeocoder.example"};
    private static VolleySingleton sInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = System.getProperty(SERVER_PROPERTY);
                if (server != null && !server.isEmpty()) {
                    for (String host : SERVER_HOSTS) {
                        if (originalUrl.startsWith(host)) {
                            return server + originalUrl.substring(host.length());
                        }
                    }
                }
                return originalUrl;
            }
        }));
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        mRequestQueue.add(req);
    }

    /**
     * Volley delivers no response for a cancelled request.
     */
    public void cancelPendingRequests(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public void clearCache() {
        mRequestQueue.getCache().clear();
    }
}
