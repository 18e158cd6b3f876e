/*
 * Feeds a list view with the requests of the application's current contract. The contract is read
 * afresh on every call, so the rows always follow whichever contract is current. getCount sizes
 * the list, and getView fetches each request by position and fills in its description, upper-cased
 * status, formatted update date and background colour.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Aggiorna con i dati della request la lista presente nello activity
 *
 */

class RequestListAdapter extends BaseAdapter {
    private static final String DEBUG_TAG = "RequestListAdapter";
    private final LayoutInflater inflater;
    private final ApplicationController application = ApplicationController.getInstance();

    public RequestListAdapter(Activity context) {
        this.inflater = LayoutInflater.from(context);
        GtLog.d(DEBUG_TAG,"Constructor");
    }

    @Override
    public int getCount() {
        Contract lContract = application.getCurrentContract();
        // With no current contract the list shows no rows.
        if( lContract == null)
            return 0;
        return lContract.getCountRequests();
    }

    /**
     * Rows are not looked up through getItem; getView asks the contract for each request by
     * position instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and every field set below is overwritten so no text
        // from its previous request remains.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_request_list_view, parent, false);
        }

        Contract lContract = application.getCurrentContract();

        if (lContract == null){
            return view;}

        RequestContract lRequest = lContract.getRequestByPos(position);
        GtLog.d(DEBUG_TAG,String.format("Req: %s",lRequest.toString()));

        TextView description = (TextView) view.findViewById(R.id.reqDescription);
        description.setText(lRequest.getCommandDescription());

        TextView status = (TextView) view.findViewById(R.id.reqStatus);
        status.setText(lRequest.getStatusDescription().toUpperCase());

        Date requestDate = lRequest.getUpdatedDate();
        TextView requestTimestamp = (TextView) view.findViewById(R.id.reqDate);
        requestTimestamp.setText(Utility.getDateFormatted(requestDate, DateFormat.LONG, DateFormat.MEDIUM,
                Locale.getDefault()));
        // Both branches set the colour, because a recycled view would otherwise keep the
        // background of the request it showed before.
        if( lRequest.isRunning()) {
            view.setBackgroundColor(application.getResources().getColor(R.color.verde_chiaro));
        }else {
            view.setBackgroundColor(application.getResources().getColor(R.color.backgroud_color_base));
        }
        return view;
    }
}
