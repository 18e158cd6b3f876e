/*
 * Lists the current contract's changeable options. Tapping an option that is not running opens a
 * dialog holding a number picker built by the option. Confirming a new value sends the option's
 * command through the host activity and logs an analytics event, while confirming the current
 * value posts an info message instead. From view creation to view destruction the fragment
 * observes the application's observer and, on an "OptionChanged" update, reloads the list on the
 * UI thread. The host activity must be a MainAction.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

public class OptionsFragment extends Fragment implements AdapterView.OnItemClickListener, Observer {

    private static final String DEBUG_TAG = "OptionsFragment";

    /**
     * Read again each time the view is created, and used by onItemClick to look up the tapped
     * option.
     */
    private Contract contract;
    private ApplicationController application;
    private Activity context; //Parent
    /**
     * Null until onCreateView runs, which is why refreshData checks it.
     */
    private EditableOptionsAdapter adapterChangeable;
    // Callback to Activity
    private MainAction callBackMain;

    private Tracker mTracker;

    /**
     * Gives the dialog window, title, header panels and both buttons one background colour. The
     * optional panels are looked up by framework id name and coloured only when found. The title
     * and the two buttons are used without checks, so the dialog must already be shown and must
     * have both a positive and a negative button.
     */
    private void setDialogLayout(AlertDialog dialog, int color) {

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));

        // getIdentifier with a full "android:id/…" name and null type and package resolves a
        // framework id, and returns 0 if no such id exists.
        int dividerId = dialog.getContext().getResources().getIdentifier(
                "android:id/alertTitle", null, null);
        TextView title = (TextView) dialog.findViewById(dividerId);
        title.setBackgroundColor(color);
        title.setTextAppearance(application.getApplicationContext(), R.style.textBigBold);
        title.setAllCaps(true);
        title.setTextColor(this.getResources().getColor(R.color.button_text));

        View dividerTitleId = dialog.findViewById(dialog.getContext()
                .getResources().getIdentifier("android:id/topPanel", null, null));
        if (dividerTitleId != null)
            dividerTitleId.setBackgroundColor(color);

        View dividerPanelId = dialog.findViewById(dialog.getContext()
                .getResources()
                .getIdentifier("android:id/parentPanel", null, null));
        if (dividerPanelId != null)
            dividerPanelId.setBackgroundColor(color);

        View dividerTid = dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("android:id/title_template", null, null));
        if (dividerTid != null)
            dividerTid.setBackgroundColor(color);

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(this.getResources().getColor(R.color.button_text));
        negativeButton.setTextAppearance(application.getApplicationContext(), R.style.textBigBold);
        negativeButton.setAllCaps(true);
        negativeButton.setBackgroundColor(color);


        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(this.getResources().getColor(R.color.button_text));
        positiveButton.setTextAppearance(application.getApplicationContext(), R.style.textBigBold);
        positiveButton.setAllCaps(true);
        positiveButton.setBackgroundColor(color);

    }

    @Override
    public void onAttach(Activity activity) {      //Associate
        super.onAttach(activity);
        super.onAttach(activity);
        // The controller and activity are stored here, before onCreate and onCreateView use them.
        this.application = ApplicationController.getInstance();
        this.context = activity;

        //Set Callback to MainAction
        callBackMain = (MainAction) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) { //First Function Called
        super.onCreate(savedInstanceState);
        // Needs application, so it depends on onAttach having run first.
        mTracker = application.getDefaultTracker();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_options_fragment, container, false);
        contract = application.getCurrentContract();
        ListView listViewOptions = (ListView) view.findViewById(R.id.list_view_changeable_options);
        adapterChangeable = new EditableOptionsAdapter(getActivity());
        listViewOptions.setAdapter(adapterChangeable);
        listViewOptions.setOnItemClickListener(this);

        //Register as Observer of Events
        application.getObserver().addObserver(this);

        return view;

    }

    /**
     * Paired with addObserver in onCreateView, so update() only runs while the list view exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Unregister as Observer
        application.getObserver().deleteObserver(this);

    }

    /**
     * Maps the tapped row to a ContractOptions through the adapter item, and builds and styles its
     * picker before deciding whether to show anything.
     */
    @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        int bkColor = getResources().getColor(R.color.backgroud_color_dark);
        final ContractOptions mOption = contract.getOptionByType(adapterChangeable.getItem(position));
        // The option builds the picker with its own range and initial value.
        final NumberPicker picker = mOption.getRangeSelection(getActivity().getBaseContext());
        picker.setBackgroundColor(bkColor);
        setNumberPickerTextColor(picker, getResources().getColor(R.color.button_text));

        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Tapping an option whose isRunning is true opens no dialog.
        if (!mOption.isRunning()){
            // displaying a dialog with accept option
            alertDialogBuilder.setPositiveButton(R.string.alert_confir, new DialogInterface.OnClickListener() {

                //Set picker value
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GtLog.i(DEBUG_TAG,String.format("OK on %s set value: %s",mOption.getDescription(),picker.getValue()));


                    // The picked value is compared with the option's current value, and a command
                    // is built and sent only when they differ.
                    if (mOption.isValueChanged(picker.getValue())) {
                        Command cmd=mOption.getCommand(picker.getValue());
                        callBackMain.sendOptionsCommand(cmd);
                        // Analytics - Log Event
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.ga_category_evt_contract_options))
                                .setAction(cmd.toString())
                                .build());
                    }
                    else
                    {
                        // Value already set: show an info message
                        Message message=new Message("Info", context.getResources().getString(R.string.msg_title_info),context.getResources().getString(R.string.OptionAlreadySet),Message.MESSAGE_TIME_SHORT,"Show");
                        // The info message goes out through the same observer as the other
                        // application updates.
                        application.getObserver().setMessage(message);
                    }

                }

            });

            //Dialog cancel
            alertDialogBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                // Empty on purpose: the dialog closes itself when a button is pressed.
                public void onClick(DialogInterface dialog, int which) {

                }
            });


            // set the value of your number picker
            alertDialogBuilder.setView(picker);

            // set dialog message
            alertDialogBuilder.setTitle(mOption.getDescription());



            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            // Styling has to follow show(), because getButton and findViewById only return the
            // dialog's views once it has been shown.
            setDialogLayout(alertDialog, bkColor);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is reported under the fragment's debug tag.
        mTracker.setScreenName (DEBUG_TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Does nothing until onCreateView has created the adapter. Otherwise it reloads the option
     * data and redraws the list.
     */
    public void refreshData() {
        if (adapterChangeable != null) {
            GtLog.printMethodName(DEBUG_TAG);
            adapterChangeable.reloadData();
            adapterChangeable.notifyDataSetChanged();
        }
    }


    /**
     * Colours both the selector wheel, through NumberPicker's private mSelectorWheelPaint field
     * read by reflection, and the picker's EditText child. It returns true after the first
     * EditText succeeds, and false when there is no EditText child or every attempt throws; each
     * failure is logged. getDeclaredField only searches the runtime class itself, so a
     * NumberPicker subclass would not find the field.
     */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "setNumberPickerTextColor", e);
                } catch (IllegalAccessException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "setNumberPickerTextColor", e);
                } catch (IllegalArgumentException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "setNumberPickerTextColor", e);
                }
            }
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {

        // Only UpdateData arguments of type "OptionChanged" trigger a reload. Observable notifies
        // on the caller's thread, so the refresh is posted to the UI thread.
        if (arg instanceof UpdateData){
            GtLog.i(DEBUG_TAG,"Update: "+arg.toString());
            if (((UpdateData) arg).getType().equals("OptionChanged")){
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        refreshData();
                    }
                });
            }
        }

    }
}
