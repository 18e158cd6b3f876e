/*
 * Feeds a list view with the editable options of the application's current contract. The adapter
 * keeps an array of option type codes taken from the contract and uses each row's code to look up
 * the ContractOptions object that supplies the icon, description and value. A row whose option is
 * running shows a progress bar instead of its value. reloadData re-reads the current contract when
 * it changes.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

class EditableOptionsAdapter extends BaseAdapter {

    public static final String DEBUG_TAG = "EditableOptionsAdapter";
    private final ApplicationController application = ApplicationController.getInstance();
    private LayoutInflater inflater;
    private Contract contract;
    /**
     * Option type codes, one per row; their order is the row order.
     */
    private Integer[] descList;

    public EditableOptionsAdapter(Activity pActivity) {
        inflater = LayoutInflater.from(pActivity);
        contract = application.getCurrentContract();
        // Without a current contract (an account whose fleets hold none) there are no rows.
        descList = contract == null ? new Integer[0] : contract.getEditableContractOptions();
    }

    @Override
    public int getCount() {
        return descList.length;
    }

    @Override
    public Integer getItem(int position) {
        return descList[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so list code that depends on stable ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        // Recycled rows are reused as they are, so every field and visibility below must be set
        // again on each call.
        if (convertView != null) {
            view = convertView;
        } else {
            // Inflate the layout
            view = inflater.inflate(R.layout.item_options, parent, false);
        }

        Integer lContractType = getItem(position);
        // contract is non-null here, because a null contract gives a count of 0 and the list then
        // asks for no rows.
        ContractOptions lOption = contract.getOptionByType(lContractType);
        GtLog.d(DEBUG_TAG, String.format("(%d) getView: %s", position, lOption.toString()));
        TextView icon1 = (TextView) view.findViewById(R.id.iconSelect);
        TextView icon2 = (TextView) view.findViewById(R.id.iconListItem);
        TextView desc = (TextView) view.findViewById(R.id.descriptionListItem);
        TextView value = (TextView) view.findViewById(R.id.valueListItem);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarRunning);

        icon1.setTypeface(application.fontIconAW);
        icon2.setTypeface(application.fontIconAW);

        icon2.setText(lOption.getIcon());
        desc.setText(lOption.getDescription());
        value.setText(lOption.getValue());

        // Both branches set all three visibilities. A recycled view may still hold the state of a
        // previous row, running or not.
        if (lOption.isRunning()) {
            icon1.setVisibility(View.INVISIBLE);
            value.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            icon1.setVisibility(View.VISIBLE);
            value.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Only refreshes the adapter's data. The list redraws after the caller calls
     * notifyDataSetChanged, which this method does not do.
     */
    public void reloadData() {
        contract = application.getCurrentContract();
        descList = contract == null ? new Integer[0] : contract.getEditableContractOptions();
    }
}
