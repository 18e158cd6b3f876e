/*
 * Fills a navigation drawer list: position 0 is a header with the user name, credits, a search
 * field and an exit button, and each later position shows one (kind, key) pair from the
 * application controller as either a fleet row or a contract row. A pair whose first value is
 * "FLEET" gets the fleet layout, any other value gets the contract layout, and the second value is
 * the fleet id or the contract code. A search swaps the data list for a filtered one and then
 * calls onDrawerSearchEvent on the host activity; the adapter itself calls no notify method.
 * Contract rows are tracked from attach to detach so that updateOnWindowsItem can fill in
 * addresses once they reach the cache.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "MyRecyclerAdapter";
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM_FLEET = 1; //Item
    private static final int TYPE_ITEM_CONTRACT = 2; //Item

    /**
     * Assigned only here, so the header is always at adapter position 0 and every data row's index
     * is its position minus one.
     */
    private int indexHeader=0;
    /**
     * Set only by performSearch: true while dataToView holds a filtered list.
     */
    private boolean searchOn=false;
    private final ApplicationController application;
    /**
     * Pairs of (kind, key). The list is replaced, never edited, by the constructor, reloadData and
     * performSearch.
     */
    private List<Pair<String,String>> dataToView; // Data structure
    private final Context context;

    /**
     * Contract holders currently attached to the window. They are added in onViewAttachedToWindow
     * and removed in onViewDetachedFromWindow.
     */
    private List<ViewHolder> mUpdatable;

    /**
     * The host activity, used for drawer row clicks, the exit button and search notifications.
     */
    private OnDrawerEventsListener clickCallback;

    /**
     * The activity must implement OnDrawerEventsListener, or construction fails with a
     * ClassCastException naming it. The adapter starts with the full drawer list.
     */
    MyRecyclerAdapter(Activity mainAction){    // Constructor of the class
        this.application = ApplicationController.getInstance();
        mUpdatable = new ArrayList<>();
        this.context = application.getApplicationContext();
        dataToView=application.getDrawerList();
        // Check that the activity has implemented the interface
        try {
            clickCallback = (OnDrawerEventsListener) mainAction;
        } catch (ClassCastException e) {
            throw new ClassCastException(mainAction.toString()
                    + " must implement OnDrawerEventsListener");
        }
    }

    /**
     * Hides the keyboard, then chooses the list by exact text. "" restores the full list and
     * clears searchOn, while "abc" loads getDrawerListFilteredContracts("abc"). The text is not
     * trimmed, so " " is filtered as a one-space search. The host is told in both cases.
     */
    private void performSearch(String searchTxt,ViewHolder holder){
        // Close the keyboard
        InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(holder.txtSearch.getWindowToken(), 0);
        if(searchTxt.equals(""))
        {
            searchOn=false;
            dataToView=application.getDrawerList();
        }
        else {
            searchOn=true;
            dataToView=application.getDrawerListFilteredContracts(searchTxt);
        }
        clickCallback.onDrawerSearchEvent();
    }



    @Override
    public int getItemCount() {
        // Adds one row for the header. For example, 5 pairs give 6 items, and an empty list shows
        // only the header.
        return (dataToView.size()+1);
    }

    //checking data type to know which layout view to use
    @Override
    public int getItemViewType(int position) {
        // Non-header positions read the pair one before them, so position 3 uses pair 2.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else
        {
            // A case-sensitive exact match, so "Fleet" would be treated as a contract.
            if(dataToView.get(position-1).first.equals("FLEET"))
                return TYPE_ITEM_FLEET;
            else
                return TYPE_ITEM_CONTRACT;
        }
    }

    /**
     * Lets the host tell whether the list currently shown is the filtered one.
     */
    public boolean isSearching(){
        return searchOn;
    }

    /**
     * Restores the full list without notifying, so callers must call the adapter's notify methods
     * themselves.
     */
    public void reloadData()
    {
        dataToView=application.getDrawerList();
    }


    /**
     * Refreshes the location text of attached contract rows. For each row it rebuilds the cache
     * key from the contract's latitude and longitude and replaces the text only on a cache hit, so
     * a miss keeps whatever onViewAttachedToWindow set.
     */
    public void updateOnWindowsItem(){
        for(int i=0;i<mUpdatable.size();i++){
            ViewHolder holder=mUpdatable.get(i);
            int index=holder.getAdapterPosition();
            // A row whose position is not known until the next layout pass is left as it is.
            if(index==RecyclerView.NO_POSITION)
                continue;
            // Subtracting one skips the header, matching onBindViewHolder.
            Pair<String,String>e=dataToView.get(index-1);
            Contract cn=application.getContractByCodper(e.second);
            String myKey=ReverseGeocoder.getLocationKey(cn.getLatitude(),cn.getLongitude());
            if (application.isAddressInCache(myKey)) {
                holder.cnLocation.setText(application.getAddressFromCache(myKey, ReverseGeocoder.STYLE_SHORT));
            }

        }
    }

    private boolean isPositionHeader(int position) {

        return position == indexHeader;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Chooses the branch by the type the holder was created with, so only views found for that
        // type are touched.
        if (holder.Holderid == TYPE_ITEM_FLEET) {
            Pair<String,String>e=dataToView.get(position-1);
            GtLog.d(DEBUG_TAG,String.format("onBind FleetItem %s-%s",e.first,e.second));
            // The key of a fleet pair must be a decimal integer; anything else throws
            // NumberFormatException here.
            Integer fleetID=Integer.parseInt(e.second);
            Fleet cf=application.getFleet(fleetID);
            holder.fleetName.setText(cf.getFleetName());
            // The fleet colour is stored without the '#'. For example "FF0000" becomes "#FF0000",
            // which parseColor turns into opaque red. Anything other than 6 or 8 hex digits makes
            // parseColor throw IllegalArgumentException.
            String hex="#"+cf.getColor();
            int val=Color.parseColor(hex);
            holder.fleetName.setBackgroundColor(val);
            // Dark text on bright fleet colours
            if (Utility.isBrightColor(val))
                holder.fleetName.setTextColor(application.getResources().getColor(R.color.text_dark));
            else
                holder.fleetName.setTextColor(application.getResources().getColor(R.color.button_text));

        }
        else if (holder.Holderid == TYPE_ITEM_CONTRACT) {// rows follow the header, so the data index is position - 1

            Pair<String,String>e=dataToView.get(position-1);
            Contract cn=application.getContractByCodper(e.second);

            String alias=cn.getAlias();
            holder.cnAlias.setText(alias);
            // The status is a pair of a label and a colour int, used as the text and its colour.
            Pair<String,Integer> data=cn.getDrawerStatus();

            String txtServerStatus=data.first;
            holder.cnStatus.setText(txtServerStatus.toUpperCase());
            holder.cnStatus.setTextColor(data.second);
            // The contract code travels on the row view's tag, so the click listener reads the
            // code bound last rather than a value captured earlier.
            holder.cnLayout.setTag(e.second);

            // The row matching the current device's alias is highlighted; every other row gets the
            // light background back, because recycled views keep the last colour.
            if(application.isCurrentDevice(alias)){
                holder.cnLayout.setBackgroundColor(application.getResources().getColor(R.color.drawer_selected_item));
            }
            else {
                holder.cnLayout.setBackgroundColor(application.getResources().getColor(R.color.backgroud_color_light));
            }
            // A new listener is set on each bind and replaces the one from the view's earlier use.
            holder.cnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { // pass the contract code to the parent activity
                    clickCallback.onDrawerListClick(v.getTag().toString());

                }

            });

        }
        else {
            // Shows the login label unless the user is logged in, in which case the display name
            // replaces it.
            String txtUserName = context.getResources().getString(R.string.button_login);
            if (application.isLoggedIn()) {

                // The user, search and exit views are shown together when logged in and hidden
                // together when logged out. INVISIBLE keeps their space in the layout.
                if (holder.userView.getVisibility() == View.INVISIBLE) {
                    holder.userView.setVisibility(View.VISIBLE);
                    holder.searchView.setVisibility(View.VISIBLE);
                    holder.exitView.setVisibility(View.VISIBLE);
                }
                txtUserName=application.getUserDisplayName();
                String credits=application.getCredits();
                holder.creditsView.setText(credits);
                // Both the keyboard search action and a tap on the search icon pass the field's
                // current text to performSearch.
                holder.txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only IME_ACTION_SEARCH is acted on; any other action just returns false.
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_SEARCH:      // Specify what action will be performed if the user taps on the search-key
                                String enteredText = v.getText().toString();
                                performSearch(enteredText,holder);
                                handled = false;
                                break;
                        }
                        return handled;
                    }
                });

                holder.iconSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // Perform the search when the user taps on the search-icon
                        String enteredText = holder.txtSearch.getText().toString();
                        performSearch(enteredText,holder);
                    }
                });

                holder.exitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logging out or leaving is left to the host activity.
                        clickCallback.onDrawerExitClick();
                    }
                });
            }
            else
            {
                if (holder.userView.getVisibility() == View.VISIBLE) {
                    holder.userView.setVisibility(View.INVISIBLE);
                    holder.searchView.setVisibility(View.INVISIBLE);
                    holder.exitView.setVisibility(View.INVISIBLE);
                }
            }
            // Set after both branches, so the header always shows either the display name or the
            // login label.
            holder.userNameView.setText(txtUserName);
        }
    }


    @Override
    public MyRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own layout, and the ViewHolder looks up the views that match the
        // same type.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_header, parent, false);
            return new ViewHolder(v, viewType);
        } else if (viewType == TYPE_ITEM_FLEET) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_row_fleet, parent, false);
            return new ViewHolder(v, viewType);
        } else if (viewType == TYPE_ITEM_CONTRACT) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_row_contract, parent, false);
            return new ViewHolder(v, viewType);
        }
        return null;

    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Contract rows get their location text each time they attach and are then tracked for
        // later address updates. The style STYLE_SHORT here matches the one passed to getAddressFromCache
        // in updateOnWindowsItem.
        if(holder.Holderid==TYPE_ITEM_CONTRACT) {
            int index=holder.getAdapterPosition();

            // The position is read at attach time and shifted by one for the header, as in
            // onBindViewHolder.
            Pair<String,String>e=dataToView.get(index-1);
            Contract cn=application.getContractByCodper(e.second);
            holder.cnLocation.setText(cn.getAddresLocation(ReverseGeocoder.STYLE_SHORT));
            mUpdatable.add(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only contract holders were added to the list, so only they need removing.
        if(holder.Holderid==TYPE_ITEM_CONTRACT)
            mUpdatable.remove(holder);
    }

    /**
     * Looks up only the views of its own type. The fields for the other types stay null, so every
     * use must check Holderid first.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private int Holderid;
        private TextView fleetName;
        private RelativeLayout cnLayout;
        private TextView cnAlias;
        private TextView cnStatus;
        private TextView cnLocation;
        private TextView  userNameView;
        private Button exitView;
        private TextView  creditsView;
        private LinearLayout userView;
        private RelativeLayout searchView;
        private TextView  iconSearch;
        private EditText txtSearch;
        public ViewHolder(View itemView, int ViewType) {                 // Creating ViewHolder Constructor with View and viewType As a parameter
            super(itemView);
            if (ViewType == TYPE_ITEM_FLEET) {      //Fleet ViewHolder
                Holderid=TYPE_ITEM_FLEET;
                fleetName = (TextView) itemView.findViewById(R.id.rowFleetText);

            } else if (ViewType == TYPE_ITEM_CONTRACT) {
                Holderid=TYPE_ITEM_CONTRACT;
                cnLayout = (RelativeLayout) itemView.findViewById(R.id.tableRow);
                cnAlias = (TextView) itemView.findViewById(R.id.rowAliasText);
                cnStatus = (TextView) itemView.findViewById(R.id.rowStatusText);
                cnLocation = (TextView) itemView.findViewById(R.id.rowLocationText);

            } else if(ViewType == TYPE_HEADER) {   // Header ViewHolder
                Holderid=TYPE_HEADER;
                userNameView = (TextView) itemView.findViewById(R.id.headerText);
                exitView = (Button) itemView.findViewById(R.id.headerExit);
                // The exit button and the search icon use the controller's fontIconSL typeface.
                exitView.setTypeface(ApplicationController.getInstance().fontIconSL);
                creditsView= (TextView) itemView.findViewById(R.id.headerCredits);
                iconSearch=(TextView) itemView.findViewById(R.id.headerSearchIcon);
                txtSearch = (EditText) itemView.findViewById(R.id.headerSearchField);
                iconSearch.setTypeface(ApplicationController.getInstance().fontIconSL);
                userView=(LinearLayout)itemView.findViewById(R.id.headerUserView);
                searchView=(RelativeLayout)itemView.findViewById(R.id.headerSearch);
            }
        }
    }

}
