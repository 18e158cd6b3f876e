/*
 * Expandable list adapter over the current contract's dashboard data: an ordered map from group
 * title to an ordered map of icon text to value text. Positions are turned into keys by copying
 * the key sets into lists, which keeps the right order only because LinkedHashMap preserves
 * insertion order. reloadData replaces the data from the current contract and notifies the list.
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

class DashboardAdapter extends BaseExpandableListAdapter {

    public static final String DEBUG_TAG = "DashboardAdapter";
    private static final int LIST_LENGTH = 13;
    private static final int INT_UPDATED_AT = 0;
    private static final int INT_LAST_GPS = 1;
    private static final int INT_POSITION = 2;
    private static final int INT_VEHICLE = 3;
    private static final int INT_PLATE = 4;
    private static final int INT_P15 = 5;
    private static final int INT_SPEED = 6;
    private static final int INT_ALTITUDE = 7;
    private static final int INT_ALARM_STATE = 8;
    private static final int INT_ENGINE_LOCK = 9;
    private static final int INT_MAINTENANCE = 10;
    private static final int INT_GSM_FIELD = 11;
    private static final int INT_DEVICE_TYPE = 12;
    /**
     * Maps each group title to its icon and value pairs; reloadData replaces it as a whole.
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> data;

    private final LayoutInflater inflater;

    private final ApplicationController application;

    public DashboardAdapter(Activity activityContext) {
        this.application = ApplicationController.getInstance();
        inflater = LayoutInflater.from(activityContext);
        // Without a current contract (an account whose fleets hold none) the dashboard starts empty.
        Contract contract = application.getCurrentContract();
        data = contract == null ? new LinkedHashMap<String, LinkedHashMap<String, String>>()
                : contract.getDashboardData(ReverseGeocoder.getStyleForDevice());
    }

    @Override
    public int getGroupCount() {
        return this.data.keySet().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).size();
    }

    @Override
    public LinkedHashMap<String, String> getGroup(int groupPosition) {
        // The key set is copied on every call, so each lookup walks all groups; groupPosition must
        // be below getGroupCount.
        ArrayList<String> groups = new ArrayList<>( data.keySet() );
        return data.get(groups.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        LinkedHashMap<String, String> iconDesc = getGroup(groupPosition);
        ArrayList<String> items = new ArrayList<String>(iconDesc.keySet());
        // Returns a two-element array, icon key first and value second, as getChildView expects.
        return new String[] {items.get(childPosition), iconDesc.get(items.get(childPosition))};
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0 and hasStableIds is false, so the list does not rely on ids to track rows.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_routes_list_header, parent, false);
        }
        ((ExpandableListView)parent).expandGroup(groupPosition);
        TextView groupDescription = (TextView) convertView.findViewById(R.id.list_header_description);
        List<String> groups = new ArrayList<>(data.keySet());
        groupDescription.setText(groups.get(groupPosition));
        return convertView;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dashboard_view, parent, false);
        }
        // The cast relies on getChild returning a String array of icon and value.
        String[] icon_desc = (String[]) getChild(groupPosition, childPosition);
        TextView iconValue = (TextView) convertView.findViewById(R.id.iconListItem);
        TextView valueDesc = (TextView) convertView.findViewById(R.id.valueListItem);

        iconValue.setText(icon_desc[0]);
        valueDesc.setText(icon_desc[1]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Without a current contract the old data is kept. Otherwise the old map is cleared and
     * replaced with fresh data in the device's geocoder style, the group sizes are logged, and
     * notifyDataSetChanged redraws the list.
     */
    public void reloadData() {
        Contract contract = application.getCurrentContract();
        if(contract == null) {
            return;
        }
        data.clear();
        data = contract.getDashboardData(ReverseGeocoder.getStyleForDevice());
        GtLog.d(DEBUG_TAG, String.format("DASHBOARD RELOAD -> D: # %d - G: # %d !", data.size(), getGroupCount()));
        for(int i = 0; i < getGroupCount(); i++) {
            GtLog.d(DEBUG_TAG, String.format("DASHBOARD RELOAD -> Group (%d) Child: # %d !", i, getChildrenCount(i)));
        }
        notifyDataSetChanged();
    }
}
