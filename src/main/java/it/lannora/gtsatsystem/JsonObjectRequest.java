/*
 * A Volley JSON object request that adds caller-supplied entries and the session cookie to both
 * the headers and the params, logging each one with the cookie value masked. Parsing logs
 * X-Response-Time and turns an empty response body into a successful null result instead of
 * letting the base class parse it.
 */
package it.lannora.gtsatsystem;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {
    private final static String DEBUG_TAG = "JsonObjectRequest";
    /**
     * Extra entries merged into both headers and params; null when the constructor without a
     * header map is used.
     */
    private final Map<String, String> _header;
    
    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        _header = null;
    }

    public JsonObjectRequest(int method, String url,
            HashMap<String, String> header, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        _header = header;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // Any empty map from the base class is replaced by a new HashMap so the puts below can add
        // entries.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        if (_header != null) {
            for (Map.Entry<String, String> header : _header.entrySet()) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        // Added last, so the session cookie overrides any Cookie entry in _header.
        String cookie = ApplicationController.getInstance().getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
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
    protected Response<JSONObject> parseNetworkResponse(
            NetworkResponse response) {
        if (response.headers.containsKey("X-Response-Time")) {
            GtLog.i(DEBUG_TAG, String.format("Request duration %s", response.headers.get("X-Response-Time")));
        }
        try {
            // The body is decoded with the charset named in the response headers so an empty body
            // can be detected before the base class parses it.
            String jsonString = new String(response.data,
            HttpHeaderParser.parseCharset(response.headers));
            // An empty body succeeds with a null JSONObject and cache data from the headers, so
            // listeners must accept null.
            if (jsonString.isEmpty())
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset is reported as a ParseError instead of being thrown.
            return Response.error(new ParseError(e));
        }
        
        // A non-empty body is decoded again and parsed by the base class.
        return super.parseNetworkResponse(response);
    }
    
    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        // Merges the same extra entries and cookie as getHeaders, with the same empty-map
        // replacement and cookie override.
        Map<String, String> params = super.getParams();
        if (params == null || params.equals(Collections.emptyMap())) {
            params = new HashMap<String, String>();
        }
        if (_header != null) {
            for (Map.Entry<String, String> header : _header.entrySet()) {
                params.put(header.getKey(), header.getValue());
            }
        }
        String cookie = ApplicationController.getInstance().getSessionCookie();
        if (cookie != null && !cookie.isEmpty()) {
            params.put("Cookie", cookie);
        }
        Set<Map.Entry<String, String>> set = params.entrySet();
        for (Map.Entry<String, String> e : set) {
            // the session cookie is kept out of the log
            String value = "Cookie".equals(e.getKey()) ? "***" : e.getValue();
            GtLog.d(DEBUG_TAG, String.format("params: (%s) : %s", e.getKey(), value));
        }
        return params;
    }
    
}
