/*
 * Shows the application's routes inside R.id.routes_frame, either as a date-grouped list or as one
 * route on a map fragment, and lets the toolbar step to the next or previous route. Route order is
 * the iteration order of application.getRoutes() key set. The field currentRouteId links the
 * parts: -1 means the list is shown, and the field is saved across recreation to decide which
 * fragment to restore. The activity also observes the application's shared observer. update() runs
 * each notification on the UI thread and uses it to drive a progress bar and a pop-up message stub
 * that can hide itself after a timeout.
 */
package it.lannora.gtsatsystem;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RoutesActivity extends AppCompatActivity implements RoutesActivityAction,Observer {

    private static final String DEBUG_TAG = "RoutesActivity";

    /**
     * Tags given to the fragment in routes_frame; later code reads the tag back to tell which view
     * is on screen.
     */
    private static final String FRAGMENT_ROUTES_LIST = "routeslist";
    private static final String FRAGMENT_ROUTE = "route";

    /**
     * Bundle key under which currentRouteId survives activity recreation.
     */
    private static final String TAG_CURRENT_ROUTE = "CURRENT_ROUTE";

    private static final String DIRECTION_NEXT = "NEXT";
    private static final String DIRECTION_PREVIOUS = "PREV";

    private ProgressBar                 waitProgress;
    private FragmentManager             fragmentManager;
    private ApplicationController       application;
    /**
     * Id of the route on screen; -1 while the list is shown, which also disables the previous and
     * next menu items.
     */
    private int                         currentRouteId = -1;

    // Objects to manage pop-up message and their timers
    private View                messageStub;
    /**
     * Auto-hide timer of the current pop-up, kept so a newer message can cancel it.
     */
    private CountDownTimer      tmrHide;
    /**
     * Message last written into the stub; its type is compared for priority when another "Show"
     * arrives.
     */
    private Message             currentMessage;
    /**
     * While true, "Hide" notifications leave the stub as it is; only "Close" resets it.
     */
    private boolean             persistentMessage = false;

    /**
     * Moves to the neighbouring route in key-set order and clamps at both ends. With ids [3,7,9]
     * and current 7, NEXT gives index 2 (id 9). A second NEXT keeps index 2, so route 9 is set
     * again.
     */
    private void getAnotherRoute(int actualRouteId, String what) {

        // Get objects
        ArrayList<Integer> routeIds = new ArrayList<>( application.getRoutes().keySet());

        // Compute the next fragment to show
        int pos = routeIds.indexOf(actualRouteId);
        if ((what.equals(DIRECTION_NEXT)) && ((pos + 1) < routeIds.size())) {
            pos++;
        }
        if ((what.equals(DIRECTION_PREVIOUS)) && ((pos - 1) >= 0)) {
            pos--;
        }

        // Switching happens only when a route map is on screen; with the list showing, nothing
        // changes.
        Fragment fragment = fragmentManager.findFragmentById(R.id.routes_frame);

        // Switch fragment
        if (fragment.getTag() != null && fragment.getTag().equals(FRAGMENT_ROUTE)) {
            invalidateOptionsMenu();
            // Copy current instance for future uses
            this.currentRouteId = routeIds.get(pos);
            ((RouteGoogleMapFragment) fragment).setRouteToView(this.currentRouteId);
        }
    }

    /**
     * Type of the message currently held in the stub, used as the baseline for hasPriority.
     */
    private String getStubMessageType() {
        return currentMessage.getTypeMessage();
    }

    /**
     * Must run after the stub is inflated, because it looks up the icon view and sets its icon
     * font.
     */
    private void initMessageStub() {
        TextView tvIcon_1 = (TextView)messageStub.findViewById(R.id.message_icon);
        tvIcon_1.setTypeface(application.fontIconSL);

        // A tap posts a new default Message to the shared observer, which is the same path the
        // timeout takes, and then cancels the pending timer.
        messageStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the message simulating timeout
                application.getObserver().setMessage(new Message());
                // In any case, stop the timers
                stopTimer();
            }
        });
    }

    /**
     * Position is taken from the key-set order. An id that is not present, such as -1, gives index
     * -1 and so returns false.
     */
    private boolean isFirstRoute(int currentRouteId) {
        ArrayList<Integer> routeIds = new ArrayList<>( application.getRoutes().keySet());

        return ( routeIds.indexOf(currentRouteId) == 0);

    }

    /**
     * For a non-empty map, an id that is not present also returns false here, because indexOf
     * gives -1.
     */
    private boolean isLastRoute(int currentRouteId) {
        ArrayList<Integer> routeIds = new ArrayList<>( application.getRoutes().keySet());

        return ( routeIds.indexOf(currentRouteId) == routeIds.size()-1);

    }

    private void setStubBackground(Message messageObj) {
        Drawable background;

        background = messageObj.getBackground();
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            messageStub.setBackground(background);
        } else {
            messageStub.setBackgroundDrawable(background);
        }
        TextView textView = (TextView)messageStub.findViewById(R.id.message_icon);

        textView.setText(messageObj.getIcon());
    }

    /**
     * Records the message as current and cancels any old timer before a new one may start, so a
     * stale timer can't close the new content. Background, icon, title and body are then filled
     * from the message.
     */
    private void setStubMessage(Message messageObj) {

        currentMessage = messageObj;

        // Stop any timer already active
        stopTimer();

        // Customize message according to message type
        setStubBackground(messageObj);

        TextView textView = (TextView)messageStub.findViewById(R.id.message_title);
        textView.setText(messageObj.getTitleMessage());

        textView = (TextView) messageStub.findViewById(R.id.message_body);
        textView.setText(messageObj.getBodyMessage());

        // A time of zero or less means the message stays until a later notification replaces or
        // hides it.
        if (messageObj.getTimeMessage() > 0) {
            setTimeOut(messageObj.getTimeMessage());
        }
    }

    /**
     * The timeout is in milliseconds. Ticks are ignored, and on finish a default Message goes to
     * the shared observer rather than hiding the stub here.
     */
    private void setTimeOut(int timeout) {
        // Set timer to hide its content after time out has exhausted
        tmrHide = new CountDownTimer(timeout, 1000) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                application.getObserver().setMessage(new Message());
            }
        }.start();
    }

    /**
     * Puts a map fragment for the given id into the frame. The id is passed as the "Id" argument.
     */
    private void showRoute(int currentRouteId) {
        GtLog.printMethodName(DEBUG_TAG);

        RouteGoogleMapFragment  rtFrgmnt;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.routes_frame);

        rtFrgmnt= new RouteGoogleMapFragment();

        // Pass needed parameters
        Bundle bundle = new Bundle();
        bundle.putInt("Id", currentRouteId);

        rtFrgmnt.setArguments(bundle);
        // An empty frame gets the map added. A list gets replaced with an open transition. A map
        // already on screen is kept, and the new instance is dropped, which is what happens after
        // recreation.
        if (fragment == null) {
            fragmentTransaction.add(R.id.routes_frame, rtFrgmnt, FRAGMENT_ROUTE);
            fragmentTransaction.commit();
        } else {
            if (!fragment.getTag().equals(FRAGMENT_ROUTE)) {
                fragmentTransaction.replace(R.id.routes_frame, rtFrgmnt, FRAGMENT_ROUTE);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Shows the list in the frame and resets currentRouteId to -1.
     */
    private void showRoutesList() {
        FragmentTransaction fragmentTransaction;
        Fragment            fragment;

        fragmentTransaction = fragmentManager.beginTransaction();
        fragment = fragmentManager.findFragmentById(R.id.routes_frame);

        // Check whether we are already displaying something
        RoutesListFragment frgmnt;
        frgmnt = new RoutesListFragment();
        if (fragment == null) {
            fragmentTransaction.add(R.id.routes_frame, frgmnt, FRAGMENT_ROUTES_LIST);
            fragmentTransaction.commit();
        } else {
            // Check wether we have to replace existing fragment
            if (fragment.getTag() != null && fragment.getTag().equals(FRAGMENT_ROUTE)) {
                // Leaving a map is done by removing it and then adding the list, with no
                // transition; any other fragment is replaced with the open transition.
                fragmentTransaction.remove(fragment);
                fragmentTransaction.add(R.id.routes_frame, frgmnt, FRAGMENT_ROUTES_LIST);
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.routes_frame, frgmnt, FRAGMENT_ROUTES_LIST);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        }
        // Resetting to -1 makes onPrepareOptionsMenu disable the previous and next items once the
        // menu is invalidated.
        currentRouteId = -1;

        invalidateOptionsMenu();
    }

    /**
     * Order matters here. The observer is registered and the stub is inflated and hidden before
     * any notification can need it. When there are no routes, the activity finishes before
     * fragmentManager is ever assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = ApplicationController.getInstance();
        application.setPusherInit(DEBUG_TAG);
        application.getObserver().addObserver(this);

        setContentView(R.layout.activity_routes);

        // Create the stub for notifications
        ViewStub stub = (ViewStub)findViewById(R.id.viewStubMessage);
        messageStub = stub.inflate();
        messageStub.setVisibility(View.GONE);

        waitProgress = (ProgressBar)findViewById(R.id.progressBar);

        initMessageStub();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_gt_logo);

            // Title is the routes label followed by the current contract's alias, joined by a
            // space.
            String routeTitle = String.format("%s %s",
                    this.getResources().getString(R.string.options_desc_routes),
                    application.getCurrentContract().getAlias());

            getSupportActionBar().setTitle(routeTitle);
        }


        if (application.getRoutes().isEmpty()) {
            GtLog.w(DEBUG_TAG, "No data for routes exit");
            this.finish();
        } else {

            fragmentManager = getFragmentManager();

            // On a fresh start the list is shown. On recreation the restored fragment's tag and
            // the saved id decide: a list tag, a null tag or id -1 shows the list, and any other
            // case keeps the map.
            if (savedInstanceState == null) {
                showRoutesList();
            } else {
                currentRouteId = savedInstanceState.getInt(TAG_CURRENT_ROUTE);
                String fragTag = fragmentManager.findFragmentById(R.id.routes_frame).getTag();
                if (fragTag == null || fragTag.equals(RoutesActivity.FRAGMENT_ROUTES_LIST) || currentRouteId == -1) {
                    showRoutesList();
                } else {
                    showRoute(currentRouteId);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_routes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes from a map back to the list. From the list, or from a fragment with no tag,
            // it closes the activity.
            case android.R.id.home:
                Fragment f = fragmentManager.findFragmentById(R.id.routes_frame);
                if (f.getTag() != null && ! f.getTag().equals(FRAGMENT_ROUTES_LIST)) {
                    if (f.getTag().equals(FRAGMENT_ROUTE)) {
                        showRoutesList();
                    }
                } else {
                    finish();
                }
                break;
            case R.id.action_next_route:
                getAnotherRoute(currentRouteId, DIRECTION_NEXT);
                break;
            case R.id.action_previous_route:
                getAnotherRoute(currentRouteId, DIRECTION_PREVIOUS);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables previous and next only while a route is selected and a neighbour exists in that
     * direction; disabled items get the empty icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only positive ids count as a selected route.
        boolean fSel     = currentRouteId > 0;

        // Items are matched by their order value against the index_previous and index_next integer
        // resources. Any other item stays enabled exactly when a route is selected. Example: with
        // ids [3,7,9] and current 3, previous is disabled (first route) and next is enabled.
        for (int c = 0; c < menu.size(); c++) {
            MenuItem menuItem = menu.getItem(c);
            boolean previous = true;
            boolean next     = true;

            // Disable menu items for previous and next routes
            if (menuItem.getOrder() == application.getResources().getInteger(R.integer.index_previous)) {
                previous = !isFirstRoute(currentRouteId);
                if (previous) {
                    menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_action_previous));
                } else {
                    menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_action_none));
                }
            }
            if (menuItem.getOrder() == application.getResources().getInteger(R.integer.index_next)) {
                next = !isLastRoute(currentRouteId);
                if (next) {
                    menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_action_next));
                } else {
                    menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_action_none));
                }
            }
            // This overrides the icons set just above whenever the item ends up disabled,
            // including every item when no route is selected.
            if ( ! (fSel && previous && next)) {
                menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_action_none));
            }

            menuItem.setEnabled((fSel && previous && next));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pairs with the read in onCreate, which picks the fragment to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save current instance
        super.onSaveInstanceState(outState);

        outState.putInt(TAG_CURRENT_ROUTE, currentRouteId);
    }

    /**
     * Opens the Pusher connection each time the activity becomes visible, and onStop closes it.
     * onCreate also calls setPusherInit.
     */
    @Override
    protected void onStart() {
        // Establish a new Pusher connection before starting
        application.setPusherInit(DEBUG_TAG);

        super.onStart();
    }

    @Override
    protected void onStop() {
        application.setPusherClose(DEBUG_TAG);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity gets no more updates.
        application.getObserver().deleteObserver(this);

        super.onDestroy();
    }

    /**
     * Callback from the list fragment. The id is stored before showRoute, so the menu refresh
     * inside showRoute sees the new selection.
     */
    @Override
    public void setShowRoutes(int routeId) {
        currentRouteId = routeId;
        showRoute(routeId);
    }

    /**
     * Cancels only the pop-up timer; timers started for the progress bar are not tracked and keep
     * running.
     */
    protected void stopTimer() {
        if(tmrHide != null) {
            tmrHide.cancel();
        }
    }

    /**
     * Notifications may arrive on another thread, so all view work is posted to the UI thread. The
     * message is read from the application's observer, and the notification argument is not used.
     */
    @Override
    public void update(Observable observable, Object objectMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Message     objMex = application.getObserver().getMessage();
                final String op = objMex.getAction();

                // ProgressBar messages affect only the spinner. "Show" makes it visible and, with
                // a positive time, hides it again after that many milliseconds; "Close" hides it.
                if (objMex.getTypeMessage().equals("ProgressBar")) {
                    if (objMex.getAction().equals("Show")) {
                        // Show the wait progress bar
                        waitProgress.setVisibility(View.VISIBLE);
                        // In form of timer if we have been provided a duration
                        if (objMex.getTimeMessage() > 0) {
                            new CountDownTimer(objMex.getTimeMessage(), 1000) {
                                @Override
                                public void onTick(long l) {
                                }

                                @Override
                                public void onFinish() {
                                    // when finished, close progress bar
                                    waitProgress.setVisibility(View.INVISIBLE);
                                }
                            }.start();
                        }
                    } else if (objMex.getAction().equals("Close")) {
                        waitProgress.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Other message types drive the pop-up stub. A stub that is already visible
                    // changes content only if the new message has priority over the current type;
                    // a hidden stub always takes the new content.
                    switch (op) {
                        case "Show":
                            // Show what is inside
                            boolean exchange;
                            // If the notification is already shown but it has priority override it, otherwise
                            // do not replace the information it has inside
                            if (messageStub.getVisibility() == View.VISIBLE) {
                                // There is already a pop-up raised, replace it depending oh the message type
                                exchange = objMex.hasPriority(getStubMessageType());
                            } else {
                                // Note: in the case of visibility = gone we can put message directly
                                exchange = true;
                            }
                            // Show the pop-up
                            messageStub.setVisibility(View.VISIBLE);
                            // Only replace content if it was established
                            if (exchange) {
                                setStubMessage(objMex);
                            }
                            break;
                        case "Hide":
                            // Hide it and eventually replace its content
                            if (!persistentMessage) {
                                // The hidden message still becomes the current one, so its type
                                // becomes the priority baseline and its timeout, if any, restarts
                                // the timer.
                                messageStub.setVisibility(View.GONE);

                                setStubMessage(objMex);
                            }
                            break;
                        case "Close":
                            // Close definitively
                            persistentMessage = false;
                            messageStub.setVisibility(View.GONE);

                            setStubMessage(objMex);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
}
