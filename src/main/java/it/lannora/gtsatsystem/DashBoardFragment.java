/*
 * Fragment showing the current contract's dashboard in an expandable list, refreshed when the
 * application-wide observable reports a location address or fleet update. It registers itself as
 * an observer when its view is created and unregisters in onDestroy. Updates arrive on the
 * notifying thread and are posted to the UI thread before the adapter reloads. Each resume sends a
 * screen-view hit to the analytics tracker.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Observable;
import java.util.Observer;

public class DashBoardFragment extends Fragment implements Observer {

    public static final String DEBUG_TAG = "DashBoardFragment";
    private DashboardAdapter adapterDash;
    private ExpandableListView infoList;
    private ApplicationController application;
    private Tracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        // The application is stored here because onCreate and onCreateView use it right after.
        application = ApplicationController.getInstance();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dashboard_fragment, container, false);
        infoList = (ExpandableListView) view.findViewById(R.id.listViewStatoSistema);
        adapterDash = new DashboardAdapter(getActivity());
        infoList.setAdapter(adapterDash);
        infoList.setGroupIndicator(null);
        // java.util.Observable ignores an observer that is already added, so a recreated view does
        // not register twice.
        application.getObserver().addObserver(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        application.getObserver().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name
        mTracker.setScreenName(DEBUG_TAG);
        // Send a screen view
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshData();
    }

    /**
     * Does nothing until onCreateView has built the adapter; after reloading, the adapter is set
     * on the list again.
     */
    public void refreshData() {
        if (adapterDash != null) {
            adapterDash.reloadData();
            infoList.setAdapter(adapterDash);
        }
    }

    @Override
    public void update(Observable o, Object data) {
        // Only LocationAddress and FleetUpdate payloads refresh the list; all others are ignored.
        if(data instanceof UpdateData) {
            switch (((UpdateData) data).getType()) {
                case "LocationAddress":
                case "FleetUpdate":
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshData(); // adapt ui
                        }
                    });
                    break;
            }
        }
    }
}
