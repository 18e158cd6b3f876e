/*
 * Main screen of the app. It hosts a tab pager of fragments, a navigation drawer of contracts, a
 * message banner inflated from a ViewStub and a progress bar, and it turns menu commands, login,
 * logout and drawer picks into calls on an ApiClient built with this activity. Results come back
 * through the callback interfaces it implements and through the application's shared Observable,
 * whose notifications reach update() and are moved onto the UI thread. Login state, the current
 * contract, credentials and routes all live in the ApplicationController, so onCreate must run
 * first to obtain it and the ApiClient. Route details are fetched one route per request in a loop:
 * initGetRoutesDetail, getRoutesDetails, updateRouteDetails, and finally RoutesActivity.
 */
package it.lannora.gtsatsystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements
        LoginFragment.LoginListener,
        OnDrawerEventsListener,
        UpdateView,
        ApiAction,
        MainAction,
        Observer {

    public final static String EXTRA_MESSAGE = "it.lannora.gtsatsystem.MESSAGE";
    public static final String DEBUG_TAG = "MainActivity";
	private static final String MY_PREFERENCES = "MyPref";
    private static final String TEXT_DATA_KEY_LOGGED = "loggedState";
    private static final String TEXT_DATA_KEY_USER = "textUser";
    private static final String TEXT_DATA_KEY_PWD = "textPassword";
    private static final String TEXT_DATA_KEY_JSON = "textJsonData";
    private static final String TEXT_DATA_KEY_JSON_USER = "textJsonUser";
    private static final String TEXT_DATA_KEY_LASTFLEET = "lstFleet";
    private static final String TEXT_DATA_KEY_COOKIE = "textCookie";
    /**
     * Request code passed to getErrorDialog when Play services reports a user-resolvable error.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Has two roles. In updateTabs a negative index means "keep the selected tab". In
     * doCommandToSend it marks a server command, while 1 and 2 mark the local guide and
     * street-view actions.
     */
    private static final int NO_CHANGE_TAB = -1;
    /**
     * Written by doCommandToSend for server commands and read later by the dialog's positive
     * listener. The anonymous listener uses the value the field holds at click time.
     */
    private JSONObject commandHash;
    private ViewPagerMainAdapter pagerAdapter;
    private CustomViewPager pager;
    private SlidingTabLayout tabs;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecyclerView;
    private MyRecyclerAdapter mAdapter;
    private ApplicationController application;
    /**
     * Banner view, inflated once in onCreate and hidden at start. update() shows, hides or
     * replaces it according to each message's action.
     */
    private View messageStub;
    /**
     * Last message applied to the banner. Its type is what a new message's priority is compared
     * against while the banner is visible.
     */
    private Message currentMessage;
    /**
     * Auto-hide timer for the banner. Only the latest one is kept, and stopTimer cancels it.
     */
    private CountDownTimer tmrHide;
    /**
     * While true, "Hide" actions leave the banner as it is. A "Close" action resets it to false.
     */
    private boolean persistentMessage = false;
    private ProgressBar waitProgress;
    private ApiClient apiClient;
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Returns true only when Play services reports SUCCESS. For a user-resolvable error it shows
     * the platform's fix dialog. Any other error logs a warning and finishes the activity. Both
     * failure paths return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability APIInstance = GoogleApiAvailability.getInstance();
        int resultCode = APIInstance.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (APIInstance.isUserResolvableError(resultCode)) {
                Dialog dlg = APIInstance.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                dlg.show();
            } else {
                GtLog.w(DEBUG_TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        GtLog.d(DEBUG_TAG, "Google Play Serices OK");
        return true;
    }

    /**
     * Wipes the session: data, login flag, stored credentials, cookie, auth token, the JSON data
     * (set to an empty object) and any requests queued in apiClient. saveData runs last so that
     * the cleared state is what gets persisted.
     */
    private void clearUsrData() {
        application.clearData();
        JSONObject jsData = new JSONObject();
        application.setLoggedState(false);
        application.storeCredentials("", "");
        application.saveSessionCookie("");
        application.setAuthToken("");
        application.setJSDati(jsData);
        apiClient.deleteAllRequest();
        application.saveData();
    }

    /**
     * Builds and shows a yes/no style dialog. An empty title skips the custom title. A non-empty
     * title gets the credits appended when there are any, so "Commands" with credits "5" becomes
     * "Commands (5)". The positive button runs the caller's listener. The negative button appears
     * only when showBtnCancel is true and simply cancels the dialog.
     */
    private void createAlert(String title, String message, String btnOkText, Boolean showBtnCancel, DialogInterface.OnClickListener posBtnListener) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        float messageTextSize = getResources().getDimension(R.dimen.text_normal_size);

        if (!title.isEmpty()) {
            String credits = application.getCredits();
            TextView tvTitle = new TextView(this);
            String titleText = !credits.equals("") ? String.format("%s (%s)", title, credits) : title;
            tvTitle.setText(titleText);
            tvTitle.setTextColor(getResources().getColor(R.color.system_info));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setTextAppearance(this, R.style.textNormalBold);
            alertDialog.setCustomTitle(tvTitle);
        }

        TextView tvMessage = new TextView(this);
        tvMessage.setText(message);
        tvMessage.setTextColor(getResources().getColor(R.color.system_info));
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setTextAppearance(this, R.style.textNormal);
        alertDialog.setView(tvMessage);

        alertDialog.setPositiveButton(btnOkText, posBtnListener);
        DialogInterface.OnClickListener negBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        if (showBtnCancel)
            alertDialog.setNegativeButton(getResources().getString(R.string.alert_no), negBtnListener);

        // Showing Alert Message
        AlertDialog dialog = alertDialog.create();
        dialog.show();

        // The dialog's buttons can only be restyled after show(), when they exist.
        Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (btnOk != null)
            btnOk.setTextAppearance(this, R.style.textNormalBold);
        btnCancel.setTextAppearance(this, R.style.textNormalBold);
    }

    /**
     * Information-only dialog with a single OK button, placed in the negative slot, that cancels.
     * Unlike createAlert, it never adds credits to the title.
     */
    private void createDialog(String title, String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        float messageTextSize = getResources().getDimension(R.dimen.text_normal_size);

        // Setting Dialog Title
        if (!title.isEmpty()) {
            TextView tvTitle = new TextView(this);
            tvTitle.setText(title);
            tvTitle.setTextColor(getResources().getColor(R.color.system_info));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setTextAppearance(this, R.style.textNormalBold);
            alertDialog.setCustomTitle(tvTitle);
        }

        // Setting Dialog Message
        TextView tvMessage = new TextView(this);
        tvMessage.setText(message);
        tvMessage.setTextColor(getResources().getColor(R.color.system_info));
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setTextAppearance(this, R.style.textNormal);
        alertDialog.setView(tvMessage);

        // Setting OK Button
        alertDialog.setNegativeButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        AlertDialog dialog = alertDialog.create();
        dialog.show();

        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextAppearance(this, R.style.textNormalBold);
    }

    /**
     * Logs the command to analytics, then picks the dialog text, the button label and the click
     * action. Local commands (guide_me, street_view) get "yes" and a cancel button. A pending
     * server command shows a running notice with only OK, which does nothing. A server command
     * without credit shows the credit notice with only OK, which also sends nothing. Otherwise the
     * user gets yes/no, and yes sends commandHash to the destination captured here.
     */
    private void doCommandToSend(final String comando, String messaggio) {
        application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_category_evt_command))
                .setAction(comando)
                .build());
        Contract currentContract = application.getCurrentContract();

        // Captured now, so the command goes to the device that was current when the dialog opened.
        final String deviceDestination = application.getCurrentDeviceAlias();
        String YES = getResources().getString(R.string.alert_ok);
        String messaggioDialogo = "";
        final boolean CAN_ACTIVATE;
        boolean isCommandPending = false;
        boolean hasEnoughCredit = true;
        boolean isServerCommand = true;
        final String infoMsg = messaggio;
        // Stays NO_CHANGE_TAB for server commands; the switch sets it to 1 or 2 for local actions.
        int localCommand = NO_CHANGE_TAB;

        // Controllo se il comando può funzionare solo on Android
        switch (comando) {
            case "guide_me":
                localCommand = 1;
                isServerCommand = false;
                break;
            case "street_view":
                localCommand = 2;
                isServerCommand = false;
                break;
            default:
                // Credits are checked only when the contract requires them. Otherwise
                // hasEnoughCredit stays true.
                if (currentContract.isCreditRequires()) {
                    // controllare se c'è almeno un credito
                    hasEnoughCredit = application.checkCredits();
                }
                isCommandPending = currentContract.isCommandPending(comando);
                // Costruire il JSON con il comando
                commandHash = currentContract.getCommandJson(comando);
                // Starts from the insufficient-credit text. The block below replaces it when a
                // command is pending or when credit suffices.
                messaggioDialogo = String.format(getResources().getString(R.string.cmd_alert_msg_credit), messaggio);
                break;
        }

        // Devo decidere cosa è meglio fare
        if (isServerCommand && isCommandPending) {
            messaggioDialogo = String.format(getResources().getString(R.string.cmd_running_alert_msg), messaggio);
            CAN_ACTIVATE = false;
        } else {
            CAN_ACTIVATE = hasEnoughCredit;
            if (hasEnoughCredit) {
                YES = getResources().getString(R.string.alert_yes);
                messaggioDialogo = String.format(getResources().getString(R.string.cmd_alert_msg), messaggio);
            }
        }

        TextView tvMessage = new TextView(this);
        tvMessage.setText(messaggioDialogo);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvMessage.setGravity(Gravity.CENTER);

        String messageTitle = getResources().getString(R.string.cmd_alert_title);
        // For example, a pending command gives false and false, so there is no cancel button;
        // enough credit and nothing pending gives true.
        Boolean showBtnCancel = CAN_ACTIVATE && !isCommandPending;
        // Final copy so the anonymous listener can switch on it.
        final int stepCommand = localCommand;

        DialogInterface.OnClickListener posBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send command to server or run the local command
                switch (stepCommand) {
                    // When CAN_ACTIVATE is false the OK button only closes the dialog.
                    case NO_CHANGE_TAB:
                        if (CAN_ACTIVATE)
                            requestSendCommand(commandHash, infoMsg, deviceDestination);
                        break;
                    case 1:
                        doGuideMe();
                        break;
                    case 2:
                        doStreetView();
                        break;
                }
            }
        };

        createAlert(messageTitle, messaggioDialogo, YES, showBtnCancel, posBtnListener);
    }

    /**
     * Opens turn-by-turn navigation to the contract's stored coordinates, not the phone's
     * position. GPSTracker is used only to learn whether location can be obtained; when it cannot,
     * its settings alert is shown instead. Locale.US keeps the decimal point as ".", so 45.5 and
     * 9.2 give "google.navigation:q=45.500000,9.200000".
     */
    private void doGuideMe() {
        CharSequence msg;
        Contract currentContract = application.getCurrentContract();

        GPSTracker mGPS = new GPSTracker(this);

        mGPS.getLocation();
        double latitude = currentContract.getLatitude();
        double longitude = currentContract.getLongitude();

        if (!mGPS.canGetLocation()) {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            mGPS.showSettingsAlert();
        } else {
            Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", latitude, longitude));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // setPackage limits the intent to the Google Maps app; resolveActivity returns null
            // when that app cannot handle it.
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                // Alert Google Map not available
                msg = "Google Map not available!";
                GtLog.w(DEBUG_TAG, msg.toString());
                createDialog(getResources().getString(R.string.msg_title_info), getResources().getString(R.string.google_map_not_available));
            }
        }
    }

    /**
     * Opens Street View at the contract's coordinates. The bearing goes in the second cbp field
     * and mode (fixed at 0) in the last, so bearing 90 gives "cbp=0,90,0,0,0". Locale.US keeps "."
     * as the decimal separator. If no Maps activity resolves, the intent is not started and an
     * info dialog is shown.
     */
    private void doStreetView() {
        CharSequence msg;
        Contract currentContract = application.getCurrentContract();

        double latitude = currentContract.getLatitude();
        double longitude = currentContract.getLongitude();
        int bearing = currentContract.getDirection();
        int mode = 0;
        Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.streetview:cbll=%f,%f&cbp=0,%d,0,0,%d", latitude, longitude, bearing, mode));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null)
            startActivity(mapIntent);
        else {
            // Alert Google Map not available
            msg = "Google Street View not available!";
            GtLog.w(DEBUG_TAG, msg.toString());
            createDialog(getResources().getString(R.string.msg_title_info), getResources().getString(R.string.google_street_view_not_available));
        }

    }

    /**
     * One step of the route-details loop. It fetches the first route still lacking details, and
     * updateRouteDetails calls back here after storing each result, so requests go out one at a
     * time.
     */
    private void getRoutesDetails() {
        // Devo leggere il primo percorso da dettagliare nella struttura
        Route nextRoute = application.getNextRouteNoDetail();

        // No route left: the progress bar is closed whether or not every request succeeded, and
        // the routes screen opens.
        if (nextRoute == null) {
            // finito!
            // procedere a chiudere la progressbar in ogni caso ed attivare il routeactivity
            application.getObserver().setMessage(new Message("ProgressBar", "Close"));
            viewRoutesList();
        } else {
            apiClient.getRouteDetails(nextRoute.getHeaderId());
        }

    }

    /**
     * Requires currentMessage to be set. The only caller runs when the banner is visible, and the
     * banner is first shown with setStubMessage, which sets it.
     */
    private String getStubMessageType() {
        return currentMessage.getTypeMessage();
    }

    /**
     * Sets the icon font on the banner. A tap publishes an empty Message through the shared
     * observer, the same call the auto-hide timer makes, and cancels any pending timer.
     */
    private void initMessageStub() {
        TextView tvIconMsg = (TextView) messageStub.findViewById(R.id.message_icon);
        tvIconMsg.setTypeface(application.fontIconSL);

        messageStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                application.getObserver().setMessage(new Message());
                stopTimer();
            }
        });
    }

    /**
     * Like the other request helpers below, this does nothing when there is no connection, and the
     * caller is not told.
     */
    private void requestLoadRequests() {
        if (application.isConnectionAvailable()) {
            apiClient.getRequests();
        }
    }

    private void requestSendCommand(JSONObject commandJson, String adesso_msg, String currentDeviceAlias) {
        if (application.isConnectionAvailable()) {
            apiClient.postRequests(commandJson, adesso_msg, currentDeviceAlias);
        }
    }

    /**
     * Shows an info banner with infinite time before posting, so the banner stays until another
     * message replaces or closes it. A JSONException while building the login request is shown as
     * wrong credentials and clears all user data.
     */
    private void requestSendLogin(String login, String pass) {

        if (application.isConnectionAvailable()) {
            Message message = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.login_request), Message.MESSAGE_TIME_INFINITE, "Show");
            application.getObserver().setMessage(message);
            try {
                apiClient.postLogin(login, pass);
            } catch (JSONException e) {
                GtLog.printStackToLog(DEBUG_TAG, "Login JSON error", e);
                setWrongLogin(getResources().getString(R.string.wrong_credentials));
                clearUsrData();
            }
        }
    }

    private void requestSendLogout() {

        if (application.isConnectionAvailable()) {
            apiClient.deleteLogout();
        }
    }

    private void requestUpdateData() {
        if (application.isConnectionAvailable()) {
            apiClient.getUser();
        }
    }

    private void savePrefData() {
        application.saveData();
    }

    /**
     * setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
     * setBackgroundDrawable.
     */
    private void setStubBackground(Message messaggio) {
        Drawable cNewDrawable = messaggio.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            messageStub.setBackground(cNewDrawable);
        } else //noinspection deprecation
            messageStub.setBackgroundDrawable(cNewDrawable);

        TextView tvIconMsg = (TextView) messageStub.findViewById(R.id.message_icon);
        tvIconMsg.setText(messaggio.getIcon());
    }

    /**
     * Cancels the previous timer first, so an old timeout cannot clear the new message early. Only
     * a positive time starts a timeout; any other value leaves the message until it is replaced.
     */
    private void setStubMessage(Message messaggio) {
        // viene impostato il messaggio da riusare ed aggiorna la struttura grafica
        currentMessage = messaggio;
        stopTimer();
        setStubBackground(messaggio);
        TextView tvTitleMsg = (TextView) messageStub.findViewById(R.id.message_title);
        tvTitleMsg.setText(messaggio.getTitleMessage());
        TextView tvBodyMsg = (TextView) messageStub.findViewById(R.id.message_body);
        tvBodyMsg.setText(messaggio.getBodyMessage());

        // Preparing time-out for current message
        if (messaggio.getTimeMessage() > 0)
            setTimeOut(messaggio.getTimeMessage());
    }

    /**
     * delay is in milliseconds. The 1000 ms ticks are ignored, and onFinish publishes an empty
     * Message, so a delay of 3000 triggers it after about three seconds.
     */
    private void setTimeOut(int delay) {

        tmrHide = new CountDownTimer(delay, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                application.getObserver().setMessage(new Message());
            }
        }.start();

    }

    /**
     * Requires the toolbar to be set as the support action bar, which onCreate does.
     */
    private void setTitle(String newTitle) {
        getSupportActionBar().setTitle(newTitle);
    }

    private void setWrongLogin(String detail) {
        Message message = new Message("Error", getResources().getString(R.string.msg_title_error), detail, Message.MESSAGE_TIME_LONG, "Show");
        application.getObserver().setMessage(message);
    }

    /**
     * Builds a new adapter instead of notifying the old one, so the drawer list is rebuilt from
     * the current application data.
     */
    private void updateDrawer() {
        mAdapter = new MyRecyclerAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * A negative index leaves the selected tab alone; updateTabs(0) jumps to the first tab. When a
     * user is logged in with a current contract, it publishes FleetUpdate and RequestUpdate, which
     * update() turns into a title and drawer refresh.
     */
    private void updateTabs(int nextIndexTab) {
        GtLog.printMethodName(DEBUG_TAG);

        if (nextIndexTab >= 0) {
            pager.setCurrentItem(nextIndexTab);
        }

        if (application.isLoggedIn()) {
            // se loggato devo chiedere se c'è un contratto attivo ed aggiornare la parte info usr e directives
            if (application.getCurrentContract() != null) {
                // Notifico comunque ai componenti del cambiamento (nel caso senza dati)
                application.getObserver().setUpdate(new UpdateData("FleetUpdate"));
                application.getObserver().setUpdate(new UpdateData("RequestUpdate"));
            }
        }
    }

    @Override
    public void getRoutesList(String fieldName, String dateStart, String dateEnd) {
        apiClient.getRoutesList(fieldName, dateStart, dateEnd);
    }

    /**
     * Builds an insertion-ordered map from header id to a Route holding only its header. Entries
     * that fail to parse are logged and skipped. A repeated id replaces the earlier route but
     * keeps its first position. It then starts the detail loop. An empty array instead shows an
     * info banner and closes the progress bar without opening the routes screen.
     */
    @Override
    public void initGetRoutesDetail(JSONArray jsArray) {
        // inizializza la struttura che conterrà i dettagli dei percorsi
        LinkedHashMap<Integer, Route> routes = new LinkedHashMap<>();
        if (jsArray.length() > 0) {
            for (int i = 0; i < jsArray.length(); i++) {
                try {
                    JSONObject jsInfo = jsArray.getJSONObject(i);
                    Route currRoute = new Route();
                    RouteHeader currHeader = new RouteHeader(jsInfo);
                    Integer idRoute = currHeader.getId();
                    currRoute.setHeader(currHeader);
                    routes.put(idRoute, currRoute);
                } catch (JSONException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "extractData", e);
                }
            }
            application.updateRoute(routes);
            getRoutesDetails();
        } else {
            // Alert there are no data to show!
            Message message = new Message("Info", getResources().getString(R.string.msg_title_info), getResources().getString(R.string.routes_empty), Message.MESSAGE_TIME_LONG, "Show");
            application.getObserver().setMessage(message);
            message = new Message("ProgressBar", "Close");
            application.getObserver().setMessage(message);
        }
    }

    /**
     * Rebuilds the pager's fragments for the current login state, then rebinds the tabs so they
     * match the new pages.
     */
    @Override
    public void initTabs() {
        // Initialize the ViewPager and set an adapter
        pagerAdapter.removeFragments(pager);
        pagerAdapter.setFragments(application.isLoggedIn());
        tabs.setViewPager(pager);
    }

    /**
     * Order matters here. The application, observer registration and apiClient come first because
     * the later steps and callbacks use them. The toolbar is set as the action bar before
     * getSupportActionBar is called. The pager gets its adapter before the tabs bind to it. The
     * banner stub is inflated before initMessageStub uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GtLog.printMethodName(DEBUG_TAG);

        setContentView(R.layout.activity_main_fragment);

        application = (ApplicationController) getApplication();
        application.setCallBack(this);
        application.getObserver().addObserver(this);

        apiClient = new ApiClient(this);

        // trova riferimento al viewStub
        ViewStub stubMessage = (ViewStub) findViewById(R.id.viewStubMessage);
        // Inflate del messageStub
        messageStub = stubMessage.inflate();
        // Rendi invisibile lo stub del messaggio
        messageStub.setVisibility(View.GONE);

        waitProgress = (ProgressBar) findViewById(R.id.progressBar);

        FragmentManager fragmentManager = getFragmentManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);                            // Setting toolbar as the ActionBar with setSupportActionBar() call
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_gt_logo);

        pagerAdapter = new ViewPagerMainAdapter(fragmentManager);
        pager = (CustomViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pagerAdapter.removeFragments(pager);
        pagerAdapter.setFragments(application.isLoggedIn());

        // Assiging the Sliding Tab Layout to the View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);

        // The custom tab resources are looked up by name; getIdentifier returns 0 for a name that
        // does not exist.
        int layoutId = getResources().getIdentifier("layout_custom_tab", "layout", this.getPackageName());
        int titleId = getResources().getIdentifier("customTabTitle", "id", this.getPackageName());
        int iconId = getResources().getIdentifier("customTabIcon", "id", this.getPackageName());

        tabs.setCustomTabView(layoutId, titleId, iconId);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
        tabs.setViewPager(pager);

        tabs.setSelectedIndicatorColors(Color.WHITE);

        int mDrawerSize;
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Drawer width is 80% of the screen width in pixels, as setMinimumWidth takes. A screen
        // 1080 px wide gives 864.
        mDrawerSize = (int) (dm.widthPixels * 0.8);
        // Set size of Dimension Width
        mRecyclerView.setMinimumWidth(mDrawerSize);

        mRecyclerView.setHasFixedSize(true);
        mAdapter = new MyRecyclerAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // If the drawer closes while a search is active, the adapter reloads its full data
                // and is reattached, so the next opening shows the unfiltered list.
                if (mAdapter.isSearching()) {
                    mAdapter.reloadData();
                    mRecyclerView.setAdapter(mAdapter);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // Fine parte Drawer

        // Abilita la barra dei messaggi
        initMessageStub();

        // Aggiorna i tab senza cambiare quello selezionato
        updateTabs(NO_CHANGE_TAB);

        // Refresh GUI
        refreshUI();

        // Preleva l'alias attuale
        if (application.isLoggedIn())
            setTitle(application.getCurrentDeviceAlias());

    }

    /**
     * Each item's condensed title holds icon glyphs drawn with the icon font. The full title
     * becomes "glyphs - title", with the span covering only the glyph prefix. A one-character
     * condensed title and the title "Locate" give a five-character prefix before "Locate", with
     * the font on the first character. An empty condensed title leaves the title as it was.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Creazione del menu ed utilizzo del Typeface
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", application.fontIconAW);
        for (int i = 0; i < menu.size(); i++) {

            String title = (String) menu.getItem(i).getTitleCondensed();
            String subtitle = (String) menu.getItem(i).getTitle();
            // Icona + descrizione
            title += (title.isEmpty() ? "" : " - ") + subtitle;

            SpannableString s = new SpannableString(title);
            SpannableString sub = new SpannableString(menu.getItem(i).getTitleCondensed());

            s.setSpan(typefaceSpan, 0, menu.getItem(i).getTitleCondensed().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sub.setSpan(typefaceSpan, 0, sub.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            menu.getItem(i).setTitle(s);
            menu.getItem(i).setTitleCondensed(sub);
        }
        return true;
    }

    /**
     * Asks for confirmation with no dialog title. Only the positive button sends the logout
     * request; this method does not clear any local state.
     */
    @Override
    public void onDrawerExitClick() {
        mDrawerLayout.closeDrawers();

        String messaggioDialogo;

        messaggioDialogo = getResources().getString(R.string.exit_alert_msg);

        DialogInterface.OnClickListener posBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send logout to server
                requestSendLogout();
            }
        };

        createAlert("", messaggioDialogo, getResources().getString(R.string.alert_yes), true, posBtnListener);
    }

    /**
     * Switches the current contract by id, then closes the drawer, shows the first tab, updates
     * the title with the new alias and loads that contract's requests.
     */
    @Override
    public void onDrawerListClick(String dOId) {

        application.setCurrentContract(dOId);

        mRecyclerView.setAdapter(mAdapter);

        mDrawerLayout.closeDrawers();

        updateTabs(0);

        String title = application.getCurrentDeviceAlias();
        setTitle(title);

        requestLoadRequests();
    }

    /**
     * Reattaches the same adapter so the RecyclerView shows its current, possibly filtered,
     * contents.
     */
    @Override
    public void onDrawerSearchEvent() {
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onLoginClick(String login, String pass) {
        requestSendLogin(login, pass);
    }

    /**
     * Maps each menu id to a command key and its localized label. Settings opens its own screen
     * and leaves the key empty, as does any unknown id, so no command dialog follows. The event is
     * still passed to super in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        String cmdToSend;
        cmdToSend = "";
        String msgToSend = "";
        switch (item.getItemId()) {
            case R.id.action_alarm_off:
                cmdToSend = "alarm_off";
                msgToSend = getApplicationContext().getString(R.string.ALARM_OFF);
                break;
            case R.id.action_alarm_on:
                cmdToSend = "alarm_on";
                msgToSend = getApplicationContext().getString(R.string.ALARM_ON);
                break;
            case R.id.action_car_finder:
                cmdToSend = "car_finder_on";
                msgToSend = getApplicationContext().getString(R.string.CAR_FINDER_ON);
                break;
            case R.id.action_engine_lock_off:
                cmdToSend = "engine_immobilizer_off";
                msgToSend = getApplicationContext().getString(R.string.ENGINE_IMMOBILIZER_OFF);
                break;
            case R.id.action_engine_lock_on:
                cmdToSend = "engine_immobilizer_on";
                msgToSend = getApplicationContext().getString(R.string.ENGINE_IMMOBILIZER_ON);
                break;
            case R.id.action_locate:
                cmdToSend = "locate";
                msgToSend = getApplicationContext().getString(R.string.LOCATE);
                break;
            case R.id.action_service_off:
                cmdToSend = "service_off";
                msgToSend = getApplicationContext().getString(R.string.SERVICE_OFF);
                break;
            case R.id.action_service_on:
                cmdToSend = "service_on";
                msgToSend = getApplicationContext().getString(R.string.SERVICE_ON);
                break;
            case R.id.action_tracking_off:
                cmdToSend = "tracking_off";
                msgToSend = getApplicationContext().getString(R.string.TRACKING_OFF);
                break;
            case R.id.action_tracking_on:
                cmdToSend = "tracking_on";
                msgToSend = getApplicationContext().getString(R.string.TRACKING_ON);
                break;
            case R.id.action_guide_me:
                cmdToSend = "guide_me";
                msgToSend = getApplication().getString(R.string.GUIDEME);
                break;
            case R.id.action_street_view:
                cmdToSend = "street_view";
                msgToSend = getApplication().getString(R.string.STREET_VIEW);
                break;
            case R.id.action_settings:
                showSettings();
                break;
            default:
                break;
        }

        // Ora invio il comando al server
        if (!cmdToSend.isEmpty())
            doCommandToSend(cmdToSend, msgToSend);

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GtLog.printMethodName(DEBUG_TAG);

        application.setAppVisible(false);
    }

    /**
     * For example, if index_visible_always is 5, an item with order 7 is always shown, while one
     * with order 3 is shown only when getOptionMenu(3) is true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            // mostra sempre i menu con permesso speciale, tutti gli altri viene gestita con la variabile solo al cambio del dispositivo
            m.setVisible(m.getOrder() > application.getResources().getInteger(R.integer.index_visible_always) || application.getOptionMenu(m.getOrder()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the application data and restores the session cookie saved under "Cookie" by
     * onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        application.loadData();

        String sessionCookie = savedInstanceState.getString("Cookie");
        application.saveSessionCookie(sessionCookie);

    }

    @Override
    public void onResume() {
        super.onResume();
        GtLog.printMethodName(DEBUG_TAG);

        application.setAppVisible(true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the application data and the session cookie
        application.saveData();

        // The same "Cookie" key is read back in onRestoreInstanceState.
        outState.putString("Cookie", application.getSessionCookie());

    }

    /**
     * Opens the Pusher connection tagged with this activity's name; onStop closes it with the same
     * tag. User data is refreshed from the server only when a user is logged in.
     */
    @Override
    public void onStart() {
        super.onStart();
        GtLog.printMethodName(DEBUG_TAG);

        application.setPusherInit(DEBUG_TAG);

        // Se loggato recupero alcuni dati dal server
        if (application.isLoggedIn())
            requestUpdateData();

    }

    @Override
    protected void onStop() {
        application.setPusherClose(DEBUG_TAG);

        GtLog.printMethodName(DEBUG_TAG);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity gets no more updates.
        application.getObserver().deleteObserver(this);

        super.onDestroy();
    }

    /**
     * INVISIBLE rather than GONE keeps the tabs' space in the layout when logged out.
     */
    @Override
    public void refreshUI() {

        if (application.isLoggedIn())
            tabs.setVisibility(View.VISIBLE);
        else
            tabs.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends straight to the server, with no confirmation dialog, credit check or pending check,
     * and with an empty info message.
     */
    @Override
    public void sendOptionsCommand(Command command) {
        requestSendCommand(application.getCurrentContract().getCommandJson(command), "", application.getCurrentDeviceAlias());
    }

    /**
     * Closes Pusher, wipes and saves the session, and shows a success banner only when asked. It
     * then rebuilds the fragments for the logged-out state, hides the tabs, selects the first tab,
     * restores the default title and rebuilds the drawer.
     */
    @Override
    public void setLogout(boolean showMessage) {
        // impostare i parametri di flusso e salvare, poi chiudere le connessioni
        application.setPusherClose(DEBUG_TAG);
        clearUsrData();
        savePrefData();

        if (showMessage) {
            Message message = new Message("Success", getResources().getString(R.string.msg_title_success), getResources().getString(R.string.logout_executed), Message.MESSAGE_TIME_LONG, "Show");
            application.getObserver().setMessage(message);
        }

        pagerAdapter.removeFragments(pager);
        pagerAdapter.setFragments(application.isLoggedIn());

        // Refresh GUI
        refreshUI();
        updateTabs(0);
        setTitle(getResources().getString(R.string.title_activity_main));
        updateDrawer();
    }

    protected void showSettings() {
        final Intent myIntent = new Intent(this, PreferencesActivity.class);
        startActivity(myIntent);

    }

    /**
     * tmrHide is null until the first timed message, hence the check.
     */
    protected void stopTimer() {
        if (tmrHide != null)
            tmrHide.cancel();
    }

    /**
     * Observable notifies observers on the thread that triggered the change, so UI work is posted
     * with runOnUiThread. MobilesUpdate calls postMobiles directly on the calling thread.
     * LocationAddress relies on updateDrawerData to post its own work. Update types not listed are
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data) {

        if (data instanceof UpdateData) {
            String typeOfData = ((UpdateData) data).getType();
            // si possono aggiornare alcune parti dell'interfaccia in base al tipo di dato ad es. fleet o user
            switch (typeOfData) {
                case "FleetUpdate":
                case "RequestUpdate":
                    // Aggiorna il titolo e il drawer
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTitle(application.getCurrentDeviceAlias());
                            updateDrawer();
                        }
                    });
                    break;
                case "MobilesUpdate":
                    if (application.isLoggedIn())
                        apiClient.postMobiles();
                    break;
                case "LocationAddress":
                    updateDrawerData(-1);
                    break;
            }
        }

        // The runnable reads the observer's current message when it runs, not the data argument,
        // so if messages arrive quickly the newest one is used.
        if (data instanceof Message) {
            // tipizza il messaggio
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Message messaggio = application.getObserver().getMessage();
                    String action = messaggio.getAction();
                    // ProgressBar messages control only the spinner. "Show" makes it visible and,
                    // when the time is positive, hides it again after that many milliseconds.
                    // "Close" hides it. Any other action does nothing.
                    if (messaggio.getTypeMessage().equals("ProgressBar")) {

                        if (messaggio.getAction().equals("Show")) {
                            waitProgress.setVisibility(View.VISIBLE);
                            // attendo la stessa durata impostata dopo chiude la progress
                            if (messaggio.getTimeMessage() > 0) {
                                new CountDownTimer(messaggio.getTimeMessage(), 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        // not used
                                    }

                                    public void onFinish() {
                                        waitProgress.setVisibility(View.INVISIBLE);
                                    }
                                }.start();
                            }

                        } else {
                            if (messaggio.getAction().equals("Close"))
                                waitProgress.setVisibility(View.INVISIBLE);
                        }

                    } else {

                        switch (action) {
                            // While the banner is visible, a new message replaces the current one
                            // only if it has priority over the displayed type. Either way the
                            // banner is made visible.
                            case "Show":
                                // a seconda del tipo di messaggio e della priorità assegna o meno il messaggio
                                boolean replaceMessage = true;
                                if (messageStub.getVisibility() == View.VISIBLE)
                                    replaceMessage = messaggio.hasPriority(getStubMessageType());

                                messageStub.setVisibility(View.VISIBLE);
                                if (replaceMessage)
                                    setStubMessage(messaggio);
                                break;
                            // Ignored while persistentMessage is true. Otherwise the banner is
                            // hidden and the message stored, which also cancels any running timer.
                            case "Hide":
                                // se richiesta la chiusura del messaggio appare solo se non è persistente
                                if (!persistentMessage) {
                                    messageStub.setVisibility(View.GONE);
                                    setStubMessage(messaggio);
                                }
                                break;
                            // Unlike Hide, it always applies and clears the persistent flag.
                            case "Close":
                                // il messaggio se c'è viene sostituito e chiuso
                                persistentMessage = false;
                                messageStub.setVisibility(View.GONE);
                                setStubMessage(messaggio);
                                break;
                        }

                    }
                }
            });
        }
    }

    /**
     * A negative index calls updateOnWindowsItem; any other value notifies only that adapter
     * position. The work is posted to the UI thread, so this is safe to call from update().
     */
    @Override
    public void updateDrawerData(final int itemChanged) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (itemChanged < 0) {
                    mAdapter.updateOnWindowsItem();
                } else
                    mAdapter.notifyItemChanged(itemChanged);
            }
        });
    }

    /**
     * Forwards only to the current pager fragment, and only when it is a map or dashboard
     * fragment; other fragments receive nothing.
     */
    @Override
    public void updateMapData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment frag = pagerAdapter.getCurrentFragment();
                if (frag instanceof MapGoogleFragment) {
                    ((MapGoogleFragment) frag).updateMapData();
                }
                if (frag instanceof DashBoardFragment) {
                    ((DashBoardFragment) frag).refreshData();
                }
            }
        });

    }

    /**
     * Stores the details for one route, then asks for the next one. The loop ends when
     * getNextRouteNoDetail returns null.
     */
    @Override
    public void updateRouteDetails(int idx, JSONArray jsonRow) {
        application.updateRouteDetails(idx, jsonRow);
        // passa al prossimo percorso da dettagliare
        getRoutesDetails();

    }

    /**
     * Opens the routes screen; getRoutesDetails calls this once every route has its details.
     */
    @Override
    public void viewRoutesList() {
        final Intent myIntent = new Intent(this, RoutesActivity.class);
        startActivity(myIntent);
    }
}
