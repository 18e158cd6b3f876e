/*
 * Shows the current contract's requests in a list and keeps that list current by observing the
 * application's shared Observable. The fragment registers in onCreateView and unregisters in
 * onDestroy. While registered, each "RequestUpdate" notification makes the adapter redraw on the
 * UI thread. A screen view is reported to analytics on every resume.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Observable;
import java.util.Observer;

public class RequestsListFraqment extends Fragment implements Observer {
    // Declare Variables
    private ApplicationController application;
    private static final String DEBUG_TAG = "RequestsListFragment";
    private RequestListAdapter adapterReq;
    private Tracker mTracker; // Analytics


    @Override
    public void onAttach(Activity activity) {
        // Set before super so the application singleton is ready for onCreate, which runs after
        // attach and needs it to get the tracker.
        application = ApplicationController.getInstance();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GtLog.d(DEBUG_TAG, "onCreateView");
        View rootView = inflater.inflate(
                R.layout.activity_requests_fragment, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.listViewRequest);
        adapterReq = new RequestListAdapter(getActivity());
        listView.setAdapter(adapterReq);
        // Registered only after the adapter exists, so a notification that arrives now finds an
        // adapter to refresh.
        application.getObserver().addObserver(this);
        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this fragment from the shared observer so the application no longer notifies it
        // after it is destroyed.
        application.getObserver().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName(DEBUG_TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Alla variazione della TableRequest devo aggiornare quanto vedo.
     */
    public void refreshData() {
        // Guards against calls that arrive before onCreateView has built the adapter.
        if (adapterReq != null) {
            adapterReq.notifyDataSetChanged();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UpdateData) {
            UpdateData lData = (UpdateData) arg;
            String t = lData.getType();
            switch (t) {
                case "RequestUpdate":
                    // Observer callbacks may come from any thread, but adapter changes must happen
                    // on the UI thread, so the refresh is posted there. Other update types are
                    // ignored.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                        }
                    });
                    break;
            }
        }
    }
}
