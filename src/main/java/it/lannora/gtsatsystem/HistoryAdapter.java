/*
 * Feeds a list view with the current contract's history entries, each stored as an option type
 * code. Icon and description come from static ContractOptions lookups by that code. The rows are
 * fixed when the adapter is built, since it has no reload method.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class HistoryAdapter extends BaseAdapter {

    private final ApplicationController application = ApplicationController.getInstance();
    private final LayoutInflater inflater;
    private final Contract contract;
    /**
     * Type codes from contract.getHistory(), in row order.
     */
    private final Integer[] descList;

    public HistoryAdapter(Activity pActivity) {
        inflater = LayoutInflater.from(pActivity);
        contract = application.getCurrentContract();
        // Without a current contract (an account whose fleets hold none) there are no rows.
        descList = contract == null ? new Integer[0] : contract.getHistory();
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        // Recycled rows are reused, and both text fields are set again below.
        if (convertView != null) {
            view = convertView;
        } else {
            // Inflate the layout
            view = inflater.inflate(R.layout.item_history, parent, false);
        }

        Integer lContractType = getItem(position);

        TextView icon1 = view.findViewById(R.id.iconSelect);
        TextView icon2 = view.findViewById(R.id.iconListItem);
        TextView option = view.findViewById(R.id.valueListItem);

        icon1.setTypeface(application.fontIconAW);
        icon2.setTypeface(application.fontIconAW);

        // Static lookup by type code, so rendering needs no ContractOptions instance or contract.
        icon2.setText(ContractOptions.getIcon(lContractType));
        option.setText(ContractOptions.getDescription(lContractType));

        return view;
    }

}
