package it.lannora.gtsatsystem;

import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every REST call through the shared Volley queue under TAG_API_REQUEST, so deleteAllRequest
 * can cancel them together. Results reach the activity through ApiAction and the observer
 * messages. The login chain is postLogin, then getUser, then postMobiles (login only), then
 * getFleets, then getRequests.
 */
class ApiClient {

    // Debug tag
    private static final String DEBUG_TAG =  "ApiClient";

    // HTTP Tags
    private static final String AUTHORIZATION_VALUE = "Bearer %s";
    private static final String AUTHORIZATION_KEY = "Authorization";
    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String CONTENT_TYPE_VALUE_JSON = "application/json";
    /**
     * Public so that code outside this class can cancel the same group of requests.
     */
    public static final String TAG_API_REQUEST = "ApiRequest";

    // URL per le chiamate al server REST
    private static final String URL_FLEETS = "https://api.fleetservice.example/v1/user/fleets";
    /**
     * Positional placeholders: contract alias, then the from and to query values, each inserted as
     * a string.
     */
    private static final String URL_ROUTES_LIST = "https://api.fleetservice.example/v1/user/contracts/%1$s/routes?from=%2$s&to=%3$s";
    private static final String URL_ROUTE_DETAILS = "https://api.fleetservice.example/v1/user/routes/%1$d/details";
    private static final String URL_LOGIN = "https://api.fleetservice.example/v1/login";
    private static final String URL_LOGOUT = "https://api.fleetservice.example/v1/logout";
    private static final String URL_REQUESTS = "https://api.fleetservice.example/v1/user/contracts/%1$s/requests";
    private static final String URL_MOBILES = "https://api.fleetservice.example/v1/user/mobiles";
    private static final String URL_USER = "https://api.fleetservice.example/v1/user";

    // Requests in error handling descriptions
    private static final String REQ_DESC_LOGIN = "Login";
    private static final String REQ_DESC_SEND_REQUEST = "SendRequest";
    private static final String REQ_DESC_MOBILES = "Mobiles";
    private static final String REQ_DESC_USER = "User";
    private static final String REQ_DESC_FLEETS = "Fleets";
    private static final String REQ_DESC_GET_ROUTES_LIST = "getRoutesList";
    private static final String REQ_DESC_GET_ROUTE_DETAILS = "getRouteDetails";
    private static final String REQ_DESC_GET_REQUESTS = "getRequests";
    private static final String REQ_DESC_LOGOUT = "Logout";


    // Contenuti delle richieste HTTP di login
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    // Contenuti delle richieste HTTP dei Mobiles
    private static final String MOBILES_TOKEN = "token";
    private static final String MOBILES_PLATFORM = "platform";
    private static final String MOBILES_MODEL = "model";
    private static final String MOBILES_BRAND = "brand";
    private static final String MOBILES_OS = "os_version";
    private static final String ANDROID = "android";
    private static final String USER_ID = "userId";

    private final ApplicationController application;
    private final Context context;
    /**
     * Set by postLogin, postMobiles and postRequests. Every call that sets it overwrites it.
     * Because getUser's success calls postMobiles, durations that getFleets measures from
     * startTime start from the mobiles call rather than from login.
     */
    private long startTime;
    /**
     * Set when getFleets, getRequests, getRouteDetails, getRoutesList or getUser starts. A later
     * call overwrites the value before an earlier response arrives.
     */
    private long partialTime;
    /**
     * Only postLogin sets this flag, and only getFleets' success path clears it. While it is true,
     * getUser registers the device and getFleets saves data, rebuilds the tabs and starts Pusher.
     */
    private boolean showMessage = false;
    /**
     * Set by postLogin. Cleared by getFleets' success or by manageError. It only controls the
     * timing logs of the login chain.
     */
    private boolean isLoginProcess = false;
    private ApiAction apiCallBack;

    /**
     * The activity is stored as the ApiAction callback. Its base context is used only to read
     * string resources.
     */
    public ApiClient(MainActivity callingActivity) {
        // getting the instance of the Application Controller
        application = ApplicationController.getInstance();
        setCallBack(callingActivity);
        this.context = callingActivity.getBaseContext();
    }

    private void setCallBack(MainActivity callingActivity) {
        apiCallBack = callingActivity;
    }

    /**
     * Volley does not deliver responses for cancelled requests. Clearing the cache makes the next
     * GET go to the server.
     */
    public void deleteAllRequest() {
        VolleySingleton.getInstance(application.getBaseContext()).cancelPendingRequests(TAG_API_REQUEST);
        VolleySingleton.getInstance(application.getBaseContext()).getRequestQueue().getCache().clear();
    }

    /**
     * Pending calls are cancelled first so that no late response changes state after logout. Both
     * listeners call setLogout(true), so the local logout happens whatever the server answers. A
     * 400 or 401 reply also gets setLogout(false) from manageError afterwards.
     */
    public void deleteLogout() {
        deleteAllRequest();

        // Header HTTP per l'utilizzo di JSON
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        // With token "abc" the header becomes "Authorization: Bearer abc".
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        application.getObserver().setMessage(new Message("ProgressBar", "Show"));

        Request<String> request = new StringRequest(Request.Method.DELETE, URL_LOGOUT, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Chiamo il metodo d'impostazione logout nell'Activity chiamante
                // (Ciò solleva il flag di Logout in mobile
                apiCallBack.setLogout(true);
                // chiudo la barra di progresso della chiamata
                application.getObserver().setMessage(new Message("ProgressBar", "Close"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Chiamo il metodo d'impostazione logout nell'Activity chiamante
                // (Ciò solleva il flag di Logout in mobile
                apiCallBack.setLogout(true);
                manageError(REQ_DESC_LOGOUT ,error);
            }
        }) ;

        // Each attempt may wait 60000 ms, using Volley's default retry count and backoff
        // multiplier. Every call in this class uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }
    
    /**
     * Reached from getUser's success. Contracts must be loaded by updateFleets before getRequests
     * can find the current contract.
     */
    public void getFleets() {
        // Header HTTP per l'utilizzo di JSON
        HashMap<String, String> headers = new HashMap<String, String>();

        // apro la barra di progresso della chiamata
        application.getObserver().setMessage(new Message("ProgressBar", "Show"));

        // Se la chiamata viene fatta dal Menu, faccio apparire il messaggio di
        // attesa aggiornamento
        if (showMessage) {
            // Creazione dell'oggetto Messaggio per gli Observer
            Message localMsg = new Message("Info",
                    context.getResources().getString(R.string.msg_title_info),
                    context.getResources().getString(R.string.FleetRefresh), Message.MESSAGE_TIME_SHORT, "Show");
            application.getObserver().setMessage(localMsg);
        }

        // Header HTTP per l'utilizzo di JSON webServer
        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        partialTime = System.currentTimeMillis();


        // Nuova richiesta al server
        Request<JSONArray> request = new JsonArrayRequest(URL_FLEETS, headers, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Aggiorno le flotte
                application.updateFleets(response);

                // Calcolo del tempi di chiamata ApiRequest
                long temp = System.currentTimeMillis();
                // A 1500 ms round trip gives 1.5 seconds.
                float gt_fleets_duration = (float) (temp - partialTime) / 1000;
                // Measured from startTime. Inside the login chain postMobiles has reset startTime,
                // so this covers the span from the mobiles call to now.
                float gt_log_dur = (float) (temp - startTime) / 1000;

                // Scrittura nel log dei tempi di chiamata ai server
                GtLog.d(DEBUG_TAG, String.format("%s request duration %.3f", REQ_DESC_FLEETS, gt_fleets_duration));
                if (isLoginProcess)
                    GtLog.d(DEBUG_TAG, String.format("Login sequence duration %.3f", gt_log_dur));
                isLoginProcess = false;

                // Se la richiesta proviene dal menù (showMessage == true)
                // devo fare tutte le operazioni extra necessarie
                if (showMessage) {

                    // Salvataggio dei dati
                    application.saveData();

                    // Ricostruisco i tabs col nuovo JSON
                    apiCallBack.initTabs();

                    // disattivo il flag
                    showMessage = false;

                    // Creazione dell'oggetto Messaggio per gli Observer
                    Message localMsg = new Message();
                    // An empty Message is sent before the "updated" notice, the same pairing
                    // postRequests uses before its own notice.
                    application.getObserver().setMessage(localMsg);
                    localMsg = new Message("Info",
                            context.getResources().getString(R.string.msg_title_info),
                            context.getResources().getString(R.string.FleetUpdated), Message.MESSAGE_TIME_SHORT, "Show");
                    application.getObserver().setMessage(localMsg);

                    // Inizializzo il Pusher relativamente alle
                    // macchine appena scaricate
                    application.setPusherInit("MainActivity");
                }

                // Se la richiesta è durata più di un secondo, termino la barra di
                // progressione
                if (gt_fleets_duration > 1)
                    application.getObserver().setMessage(new Message("ProgressBar", "Close"));
                else
                    // Altrimenti la chiudo in 2 secondi
                    application.getObserver().setMessage(new Message("ProgressBar", "", "", Message.MESSAGE_TIME_SHORT, "Show"));

                // Messaggio di update flotte ricevute
                application.getObserver().setUpdate(new UpdateData("FleetUpdate"));

                // I contratti sono validi (da updateFleets),
                // posso recuperare le richieste salvate
                getRequests();

                // aggiornamento User Interface
                apiCallBack.refreshUI();


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_FLEETS ,error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }
    
    /**
     * Needs a current contract. Without one it logs a NullPointerException and returns without
     * sending anything.
     */
    public void getRequests() {

        // prendo il contratto attivo
        Contract activeContract = application.getCurrentContract();

        // Controllo sul contratto trovato
        if (activeContract==null) {
            GtLog.printStackToLog(DEBUG_TAG, "getRequest", new NullPointerException("Contract not found" ));
            return;
        }

        // Chiamata URL morphing
        String call_url = URL_REQUESTS;
        // coolo dalla url il caricamento dinamico dell'id contratto
        call_url = String.format(call_url, activeContract.getContractId());

        // Header HTTP per l'utilizzo di JSON webServer
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        partialTime = System.currentTimeMillis();


        // Nuova richiesta al server
        Request<JSONArray> request = new JsonArrayRequest(call_url, headers, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // An element that fails to parse is logged and skipped, and the rest are still
                // handled. Entries that are not showable are ignored.
                for (int i = 0; i < response.length(); i++) {

                    // Calcolo del tempi di chiamata ApiRequest
                    long temp = System.currentTimeMillis();
                    float gt_request_duration = (float) (temp - partialTime) / 1000;

                    JSONObject jsonResult = null;
                    try {
                        jsonResult = response.getJSONObject(i);
                        // Prendo l'ultima risposta ad una richiesta
                        RequestContract requestContract = new RequestContract(jsonResult);
                        if (requestContract.isShowable()) {
                            application.updateRequest(requestContract, false);
                        }
                    } catch (JSONException e) {
                        GtLog.printStackToLog(DEBUG_TAG, "getRequests", e);
                    }
                }
                // RequestUpdate is sent even when the array is empty or every element failed.
                application.getObserver().setUpdate(new UpdateData("RequestUpdate"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_GET_REQUESTS ,error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        
        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }

    /**
     * routeId is final so that the listener can hand it back with the response. %1$d needs an
     * integer, so 7 gives ".../routes/7/details".
     */
    public void getRouteDetails(final int routeId) {

        // Chiamata URL morphing
        String call_url = String.format(URL_ROUTE_DETAILS, routeId);

        // Header HTTP per l'utilizzo di JSON webServer
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        partialTime = System.currentTimeMillis();


        Request<JSONArray> request = new JsonArrayRequest(call_url, headers, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Calcolo del tempi di chiamata ApiRequest
                long temp = System.currentTimeMillis();
                float gt_route_details_duration = (float) (temp - partialTime) / 1000;

                // Scrittura nel log dei tempi di chiamata ai server
                GtLog.d(DEBUG_TAG, String.format("%s request duration %.3f",
                        REQ_DESC_GET_ROUTE_DETAILS, gt_route_details_duration));

                apiCallBack.updateRouteDetails(routeId, response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_GET_ROUTE_DETAILS ,error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }

    /**
     * alias, from and to are put into the path and query exactly as given. This code does no URL
     * encoding.
     */
    public void getRoutesList(String alias, String from, String to) {

        // Chiamata URL morphing
        String call_url = String.format(URL_ROUTES_LIST, alias, from, to);

        // Messaggio in attesa del risultato
        application.getObserver().setMessage(new Message("ProgressBar", "Show"));

        // Header HTTP per l'utilizzo di JSON webServer
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        partialTime = System.currentTimeMillis();

        // Nuova richiesta al server
        Request<JSONArray> request = new JsonArrayRequest(call_url, headers, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                long temp = System.currentTimeMillis();
                float gt_get_route_duration = (float) (temp - partialTime) / 1000;

                // Scrittura nel log dei tempi di chiamata ai server
                GtLog.d(DEBUG_TAG, String.format("%s request duration %.3f", REQ_DESC_GET_ROUTES_LIST,
                        gt_get_route_duration));

                // The raw array goes to the activity. This client does no parsing here.
                apiCallBack.initGetRoutesDetail(response);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_GET_ROUTES_LIST ,error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }
    
    /**
     * A GET with an empty JSON body. On success it stores the user, registers the device only
     * during login, and always continues with getFleets.
     */
    public void getUser() {

        // Header HTTP per l'utilizzo dei WebServices JSON
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        // apro la barra di progresso della chiamata
        application.getObserver().setMessage(new Message("ProgressBar", "Show"));


        // Corpo vuoto della richiesta
        JSONObject jsonIn = new JSONObject();


        partialTime = System.currentTimeMillis(); // Salvo il tempo di chiamata


        // Nuova richiesta al server
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, URL_USER, headers, jsonIn, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                long temp = System.currentTimeMillis(); // Salvo il tempo della risposta
                // Measured from startTime, which postLogin set, so during login this covers both
                // the login call and the user call.
                float gt_get_user_duration = (float) (temp - startTime) / 1000;

                User user = new User(response);

                application.updateUser(user);


                // Scrittura nel log dei tempi di chiamata ai server
                if (isLoginProcess) {
                    GtLog.d(DEBUG_TAG, String.format("%s request duration %.3f", REQ_DESC_USER, gt_get_user_duration));
                }

                // Se la richiesta viene dalla procedura di Login
                // registro il dispositivo dell'utente
                if (showMessage)
                    postMobiles();

                getFleets();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_USER ,error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }
    
    /**
     * Turns any failed call into a user message, a closed progress bar and an analytics event.
     * Checks run in this order: AuthFailureError or ServerError, then NetworkError (which in
     * Volley also covers NoConnectionError), then TimeoutError, then ParseError. Any other error
     * type only gets the log, the progress bar close and the analytics event.
     */
    protected void manageError(String callName, VolleyError volleyError) {

            int statusCode = 0;

            // Scrivo nel log l'errore della ApiRequest
            GtLog.i(DEBUG_TAG, String.format("Error (%s): %s", callName, volleyError.toString()));

            // Termine della procedura di login
            if (isLoginProcess)
                isLoginProcess = false;

            // flag logout
            boolean logoutFlag = callName.equals(REQ_DESC_LOGOUT);

            // networkResponse is null when no HTTP reply arrived, for example on a timeout or with
            // no connection, so statusCode stays 0 in the log and in callDesc.
            if (volleyError.networkResponse != null) {
                statusCode = volleyError.networkResponse.statusCode;
            }
            // This is the analytics label, for example "[Login:
            // com.android.volley.AuthFailureError  (401)] ". A NetworkError extends it with one
            // method name per stack frame.
            String callDesc = String.format("[%s: %s  (%d)] ", callName, volleyError.toString(), statusCode); // Stringa di base per il messaggio d'errore
            Message errorMessage;

            if ((volleyError instanceof AuthFailureError) || (volleyError instanceof ServerError)) {
                GtLog.i(DEBUG_TAG, String.format("[%s] AuthFail error: %d", volleyError.getClass().toString(), statusCode));
                // A 400 or 401 from the login call means bad credentials. From any other call it
                // means an expired session, and the activity is logged out with setLogout(false).
                // Other codes in these two classes get no popup unless they are 500.
                if ((statusCode == 400) || (statusCode == 401)) {
                    if (callName.equals(REQ_DESC_LOGIN))
                        errorMessage = new Message("Error", context.getResources().getString(R.string.msg_title_error), context.getResources().getString(R.string.wrong_credentials), Message.MESSAGE_TIME_LONG, "Show");
                    else
                        errorMessage = new Message("Error", context.getResources().getString(R.string.msg_title_error), context.getResources().getString(R.string.invalid_session), Message.MESSAGE_TIME_LONG, "Show");
                    application.getObserver().setMessage(errorMessage);

                    // Se il Logout lo faccio subito
                    apiCallBack.setLogout(false);

                } else {
                    if (statusCode == 500) {
                        String status = String.format("%d", statusCode);
                        errorMessage = new Message("Error", context.getResources().getString(R.string.msg_title_error), String.format(context.getResources().getString(R.string.server_error), status), Message.MESSAGE_TIME_LONG, "Show");
                        application.getObserver().setMessage(errorMessage);
                    }
                }
            } else if (volleyError instanceof NetworkError) {
                // Scrivo il dettaglio delle chiamate in error
                for (int i = 0; i < volleyError.getStackTrace().length; i++)
                    callDesc = String.format("%s, %s", callDesc, volleyError.getStackTrace()[i].getMethodName());

                // Cancello tutte le cache in errore di rete, così alla prox chiamata si parte da capo
                VolleySingleton.getInstance(application.getBaseContext()).clearCache();
                // A failing logout call shows no network popup, because deleteLogout has already
                // logged the user out locally.
                if (!logoutFlag) {
                    errorMessage = new Message("Error", context.getResources().getString(R.string.msg_title_error), context.getResources().getString(R.string.network_error), Message.MESSAGE_TIME_LONG, "Show");
                    application.getObserver().setMessage(errorMessage);
                }

            } else if (volleyError instanceof TimeoutError) {
                errorMessage = new Message("Error", context.getResources().getString(R.string.msg_title_error), context.getResources().getString(R.string.network_timeout_error), Message.MESSAGE_TIME_LONG, "Show");
                application.getObserver().setMessage(errorMessage);

            } else if (volleyError instanceof ParseError) {
                errorMessage = new Message("Error", context.getResources().getString(R.string.msg_title_error), context.getResources().getString(R.string.server_wrong_response), Message.MESSAGE_TIME_LONG, "Show");
                application.getObserver().setMessage(errorMessage);
            }

            // Spegnimento del Progress Bar
            application.getObserver().setMessage(new Message("ProgressBar", "Close"));

            // Tracciamento Google Analytics
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(context.getResources().getString(R.string.ga_category_evt_caught_err))
                    .setAction(DEBUG_TAG)
                    .setLabel(callDesc)
                    .build());
    }

    /**
     * Sent without an Authorization header because no token exists yet. The flags are raised
     * before the call, so getUser and getFleets treat what follows as the login chain.
     */
    public void postLogin(final String user, final String password) throws JSONException {

        // Header HTTP per l'utilizzo di JSON
        HashMap<String, String> headers = new HashMap<String, String>();
        JSONObject jsonIn = new JSONObject();

        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        jsonIn.put(USERNAME, user);
        jsonIn.put(PASSWORD, password);

        // sollevo il flag per successiva chiamata allo user
        showMessage = true;
        isLoginProcess = true;

        application.getObserver().setMessage(new Message("ProgressBar", "Show"));
        startTime = System.currentTimeMillis();

        // Nuova richiesta al server
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, URL_LOGIN, headers, jsonIn, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String token;
                try {
                    long temp = System.currentTimeMillis(); // Salvo il tempo della risposta
                    float gt_login_duration = (float) (temp - startTime) / 1000; // Float con tempo SYNC

                    // getString throws when "token" is missing. The catch then logs it and the
                    // chain stops, with no getUser call.
                    token = response.getString("token");
                    application.setAuthToken(token);
                    application.setLoggedState(true);

                    // salvo il sistema le nuove Credenziali
                    application.storeCredentials(user, password);

                    // Messaggio per l'utente
                    Message localMsg = new Message("Success",
                            context.getResources().getString(R.string.msg_title_success),
                            context.getResources().getString(R.string.login_done), Message.MESSAGE_TIME_INFINITE, "Show");
                    application.getObserver().setMessage(localMsg);

                    // Scrivo nel log i tempi della Login
                    GtLog.d(DEBUG_TAG, String.format("%s request duration %.3f", REQ_DESC_LOGIN, gt_login_duration));

                    // procedo a recuperare i dati dell'utente
                    getUser();

                } catch (JSONException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "Login parse response", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_LOGIN ,error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }

    /**
     * Registers this device for push messages. The "brand" key gets Build.MANUFACTURER. The
     * "model" key gets MODEL, DEVICE and PRODUCT with two spaces before the parenthesis, so "M",
     * "d", "p" gives "M  (d p)".
     */
    public void postMobiles() {

        // Prendo le informazioni sullo smartphone
        String brand = String.format("%s", Build.MANUFACTURER);
        String model = String.format("%s  (%s %s)", Build.MODEL, Build.DEVICE, Build.PRODUCT);
        String version_build = String.format("%s", Build.VERSION.RELEASE);

        // Header HTTP per l'utilizzo di JSON
        HashMap<String, String> headers = new HashMap<String, String>();
        JSONObject jsonIn = new JSONObject();

        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        // Costruisco il payload delle altre info del device
        try {
            jsonIn.put(MOBILES_TOKEN, application.getGCMToken());
            jsonIn.put(MOBILES_MODEL, model);
            jsonIn.put(MOBILES_BRAND, brand);
            jsonIn.put(MOBILES_OS, version_build);
            jsonIn.put(MOBILES_PLATFORM, ANDROID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startTime = System.currentTimeMillis();


        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, URL_MOBILES, headers, jsonIn, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                long temp = System.currentTimeMillis(); // Salvo il tempo della risposta
                float gt_user_mobile_duration = (float) (temp - startTime) / 1000;

                GtLog.d(DEBUG_TAG, String.format("%s request duration %.3f", REQ_DESC_MOBILES, gt_user_mobile_duration));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_MOBILES, error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(request, TAG_API_REQUEST);
    }

    /**
     * deviceDestination must resolve to a contract, because the lookup result is dereferenced
     * without a null check. infoMsg must not be null. An empty infoMsg suppresses both the before
     * and after popups.
     */
    public void postRequests(JSONObject request, final String infoMsg, final String deviceDestination) {
        
        // prendo il contratto attivo
        Contract activeContract = application.getContractByAlias(deviceDestination);

        // Chiamata URL morphing
        String call_url = URL_REQUESTS;
        // coolo dalla url il caricamento dinamico dell'id contratto
        call_url = String.format(call_url, activeContract.getContractId());

        // Header HTTP per l'utilizzo di JSON
        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE_JSON);
        headers.put(AUTHORIZATION_KEY, String.format(AUTHORIZATION_VALUE,application.getAuthToken()));

        startTime = System.currentTimeMillis(); // Salvo il tempo della richiesta

        // apro una finestra informativa che mi ricordi la destinazione del comando
        if (!infoMsg.isEmpty()) {
            String infoCmdMsg = String.format(context.getResources().getString(R.string.info_send_command), infoMsg, deviceDestination);
            Message localMsg = new Message("Info", context.getResources().getString(R.string.msg_title_info), infoCmdMsg, Message.MESSAGE_TIME_INFINITE, "Show");
            application.getObserver().setMessage(localMsg);
        }

        Request<JSONObject> sendReq = new JsonObjectRequest(Request.Method.POST, call_url, headers, request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Chiudo il messaggio informativo, apro una notifica e chiudo la notifica dopo n secondi
                if (!infoMsg.isEmpty() ) {
                    Message localMsg = new Message();
                    application.getObserver().setMessage(localMsg);
                    String infoCmdMsg = String.format(context.getResources().getString(R.string.cmd_richiesta_inviata), infoMsg, deviceDestination);
                    localMsg = new Message("Info", context.getResources().getString(R.string.msg_title_info), infoCmdMsg, Message.MESSAGE_TIME_SHORT, "Show");
                    application.getObserver().setMessage(localMsg);
                }

                // visualizzo un messaggio informativo sulla risposta
                RequestResponse requestResponse = new RequestResponse(response);

                GtLog.d(DEBUG_TAG, requestResponse.toString());
                // Only responses that are both options and calling are passed to setOptionRun.
                // Every other response is only logged.
                if (requestResponse.isOptions() && requestResponse.isCalling())
                    application.setOptionRun(requestResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(REQ_DESC_SEND_REQUEST ,error);
            }
        });

        sendReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Chiamata al server
        VolleySingleton.getInstance(application.getBaseContext()).addToRequestQueue(sendReq, TAG_API_REQUEST);

    }
}
