/*
 * Volley calls getHeaders when it sends the request: the base headers come first, then the
 * caller's map, then the session cookie from ApplicationController, and each header is logged
 * before the map is returned. On the response side the server's X-Response-Time is logged before
 * the base class decodes the body.
 */
package it.lannora.gtsatsystem;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Volley string request that adds the caller headers and the session cookie to every request.
 */
class StringRequest extends com.android.volley.toolbox.StringRequest {
    private final static String DEBUG_TAG = "StringRequest";
    private final Map<String, String> _header;

    public StringRequest(int method, String url, HashMap<String, String> header,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        _header = header;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // An empty base map is swapped for a HashMap so the puts below can add to it;
        // Collections.emptyMap rejects put.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        if (_header != null) {
            // Caller entries go in after the base ones, so on the same key the caller's value
            // wins.
            for (Map.Entry<String, String> header : _header.entrySet()) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        String cookie = ApplicationController.getInstance().getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
            // Put last, so it replaces a caller's Cookie; a null or empty cookie leaves that entry
            // as it was.
            headers.put("Cookie", cookie);
        }
        Set<Map.Entry<String, String>> set = headers.entrySet();
        for (Map.Entry<String, String> e : set) {
            // the session cookie is kept out of the log
            String value = "Cookie".equals(e.getKey()) ? "***" : e.getValue();
            GtLog.d(DEBUG_TAG, String.format("header: (%s) : %s", e.getKey(), value));
        }
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(
            NetworkResponse response) {
        // Logged only when the server sends this header; decoding the body is left to the base
        // class.
        if (response.headers.containsKey("X-Response-Time")) {
            GtLog.i(DEBUG_TAG, String.format("Request duration %s", response.headers.get("X-Response-Time")));
        }
        return super.parseNetworkResponse(response);
    }
}
