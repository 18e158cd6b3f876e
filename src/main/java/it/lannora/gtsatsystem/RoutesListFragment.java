/*
 * Fragment that shows the routes in an expandable, date-grouped list and hands the tapped route's
 * id to its host activity through RoutesActivityAction. onAttach binds the host, and onCreate
 * fetches the shared analytics Tracker that onResume later uses. onResume reports a screen view on
 * each resume. A new adapter is built on each view creation, so the list reflects the routes at
 * that moment.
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

public class RoutesListFragment extends Fragment {

    public static final String DEBUG_TAG = "RoutesListFragment";

    private RoutesActivityAction routesActiviyCallback;

    private RoutesListAdapter adapter;
    private Tracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the callback fails right here with a clearer
        // ClassCastException message, instead of failing later on the first tap.
        try {
            routesActiviyCallback = (RoutesActivityAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RoutesActivityAction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        ApplicationController application = ApplicationController.getInstance();
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_routes_fragment_list, container, false);
        ExpandableListView listView = (ExpandableListView)root.findViewById(R.id.expandableListViewRoutes);

        adapter = new RoutesListAdapter(getActivity());
        listView.setAdapter(adapter);
        // A null indicator removes the default expand arrows; the adapter keeps all groups
        // expanded anyway.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                RouteHeader header = (RouteHeader)adapter.getChild(groupPosition, childPosition);

                // Send change to parent route list activity launching the desired route
                routesActiviyCallback.setShowRoutes(header.getId());

                // Returning false reports the click as not consumed.
                return( false );
            }
        } );

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment's tag string is used as the analytics screen name.
        mTracker.setScreenName(DEBUG_TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
