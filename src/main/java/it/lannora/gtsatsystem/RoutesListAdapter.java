/*
 * Feeds an ExpandableListView with route headers grouped under a human-readable start date. The
 * groups are built once, in the constructor, from application.getRoutes(), so later changes to
 * that map don't appear until a new adapter is made. Group order is the order in which each date
 * first appears while iterating the routes. Each position lookup copies the key set into a list
 * and indexes into it. getGroupView expands every group as it is drawn, so all groups show open.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RoutesListAdapter extends BaseExpandableListAdapter {
    public static final String DEBUG_TAG = "RoutesListAdapter";

    private final ApplicationController application;
    private final LayoutInflater inflater;

    // Route headers grouped by human readable start date
    private LinkedHashMap<String, ArrayList<RouteHeader>> dataExpandable;

    public RoutesListAdapter(Activity context) {
        application = ApplicationController.getInstance();
        inflater    = LayoutInflater.from(context);

        extractData();
    }

    /**
     * Routes that share a date label go into one list. Example: routes A (d1), B (d2), C (d1) give
     * d1 → [A, C] and d2 → [B]. Putting an existing key again keeps its original position in the
     * LinkedHashMap.
     */
    private void extractData() {

        dataExpandable = new LinkedHashMap<>();
        ArrayList<RouteHeader> data;
        for (Map.Entry<Integer, Route> entry : application.getRoutes().entrySet()) {
            Route route = entry.getValue();

            String dateRoute = Utility.getHumanDate(route.getDateStart());

            if (dataExpandable.containsKey(dateRoute)) {
                data = dataExpandable.get(dateRoute);
            } else {
                data = new ArrayList<>();
            }
            data.add(route.getHeader());
            dataExpandable.put(dateRoute, data);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns a RouteHeader. getChildView and the fragment's click listener both cast it back.
        ArrayList<RouteHeader> data = getGroup(groupPosition);

        return (data.get(childPosition));
    }

    /**
     * Every child and group reports id 0, which matches hasStableIds returning false; click
     * handling uses getChild instead of the id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // A recycled row is reused as is, and only its texts and icon font are refreshed.
        if (view == null) {
            view = inflater.inflate(R.layout.item_routes_list_detail, parent, false);
        }
        RouteHeader header = (RouteHeader) getChild( groupPosition, childPosition);

        TextView textView = (TextView)view.findViewById(R.id.start_info);
        textView.setText(Utility.getDateFormatted(header.getDateStart(),false));
        textView = (TextView)view.findViewById(R.id.stop_info);
        textView.setText(Utility.getDateFormatted(header.getDateStop(),false));
        textView = (TextView)view.findViewById(R.id.select_icon);
        textView.setTypeface(application.fontIconAW);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<RouteHeader> dataElem = getGroup(groupPosition);

        return ( (dataElem.size()));
    }

    @Override
    public ArrayList<RouteHeader> getGroup(int groupPosition) {
        // Copies the keys on each call, so each lookup costs time proportional to the number of
        // dates.
        List<String> keys = new ArrayList<>(dataExpandable.keySet());

        return (dataExpandable.get(keys.get(groupPosition)));
    }

    @Override
    public int getGroupCount() {
        return (dataExpandable.keySet().size());
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.item_routes_list_header, parent, false);
        }
        // Assumes the parent is the ExpandableListView. Expanding on each draw keeps every date
        // group open.
        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);

        List<String> keys = new ArrayList<>(dataExpandable.keySet());
        TextView textView  = (TextView)view.findViewById(R.id.list_header_description);
	    textView.setText(keys.get(groupPosition));

        return view;
    }

    /**
     * As the data set does not change, items are always selectable
     */
    @Override
    public boolean isChildSelectable( int groupPosition, int childPosition ) {
        return true;
    }

    /**
     * Indicates whether the child and group IDs are stable
     * across changes to the underlying data
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }
}
