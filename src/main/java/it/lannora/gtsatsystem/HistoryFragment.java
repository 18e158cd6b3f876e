/*
 * Lets the user choose a start and stop date, stores that range through the application
 * controller, and when a list row is tapped asks the host activity for the current contract's
 * routes over that range. onAttach fetches the application controller and the activity callback
 * before onCreate and onCreateView use them. onCreateView loads the saved dates into the two date
 * views and gives both views one click listener that opens a date picker. The picker's listener
 * changes whichever date whoId names, keeps start no later than stop, and saves the range again.
 * onItemClick stretches the range to whole days, rejects it if it spans more than MAX_DAYS_RANGE
 * days, and otherwise forwards it for the SET_ROUTES row.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Date;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final static String DEBUG_TAG = "HistoryFragment";
    private final static int MAX_DAYS_RANGE = 7;
    private final static long DAY_MILLISEC = 86400000; // 24h
    /**
     * Value of an adapter item that triggers the routes request in onItemClick.
     */
    private static final int SET_ROUTES = 2;
    
    private TextView txtViewStart;
    private TextView txtViewStop;
    /**
     * View id of the date view tapped last, set before the picker opens so the shared listener
     * knows whether to change the start or the stop date.
     */
    private int whoId;
    private Date startDate = new Date();
    private Date stopDate  = new Date();
    
    private HistoryAdapter adapter;
    private MainAction mainCallback;
    
    private Tracker mTracker;
    private ApplicationController application;

    /**
     * Counts whole days by truncating integer division, so a stop 7 days 23 hours after start
     * gives 7 and passes, while 8 days 1 hour gives 8 and fails; a stop before start gives zero or
     * less and also passes.
     */
    private boolean checkRange(){
        long endTime   = stopDate.getTime();
        long startTime = startDate.getTime();
        int days = (int) ((endTime - startTime)/DAY_MILLISEC);
        if (days > MAX_DAYS_RANGE)
            return false;
        else
            return true;
    }
    
    /**
     * Uses the stored range only when it has exactly two entries, otherwise defaults to now and
     * two days earlier and stores that; it writes into the date views, so they must already be
     * found.
     */
    private void loadDates() {
        Date[] savedDates = application.loadDateRange();
        
        if (savedDates.length == 2) {
            startDate.setTime(savedDates[0].getTime());
            stopDate.setTime(savedDates[1].getTime());
        } else {
            Calendar calendar = Calendar.getInstance();
            // Here the fields get new Date objects instead of being updated with setTime as
            // elsewhere.
            stopDate  = calendar.getTime();
            calendar.add(Calendar.DATE, -2);
            startDate = calendar.getTime();
            saveDates();
        }
        updateDateView(txtViewStart, startDate);
        updateDateView(txtViewStop,  stopDate);
    }

    /**
     * Copies both dates into new Date objects so the stored array does not share the instances
     * this fragment later changes with setTime.
     */
    private void saveDates () {
        Date[] mDateRange = new Date[2];
        mDateRange[0] = new Date();
        mDateRange[1] = new Date();
        mDateRange[0].setTime(startDate.getTime());
        mDateRange[1].setTime(stopDate.getTime());
        application.storeDateRange(mDateRange);
    }
    
    private void updateDateView(final TextView pickerView, final Date dateToPrint) {
        // Needs getActivity(), so it only works while the fragment is attached.
        pickerView.setText(Utility.getOnlyDateFormatted(dateToPrint, getActivity().getBaseContext()));
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = ApplicationController.getInstance();
        try {
            mainCallback = (MainAction)activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity that fails to implement MainAction.
            throw new ClassCastException(activity.toString() + " must implement MessageListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // application is already set because onAttach runs before onCreate.
        mTracker = application.getDefaultTracker();
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceBundle) {

        View rootView = inflater.inflate(R.layout.activity_history_fragment, container, false);
        
        GtLog.printMethodName(DEBUG_TAG);
        
        final DatePickerDialog.OnDateSetListener dpListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The calendar keeps the current time of day; only year, month and day come from
                // the picker.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date newDate = calendar.getTime();
                // Picking a stop before the start pulls the start to the day before it, e.g. start
                // on the 10th and a new stop on the 5th moves the start to the 4th.
                if (whoId== R.id.text_date_stop) {
                    stopDate.setTime(newDate.getTime());
                    if (newDate.before(startDate)) {
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        newDate = calendar.getTime();
                        startDate.setTime(newDate.getTime());
                    }
                } else {
                    // Picking a start after the stop pushes the stop to the day after it, so the
                    // range stays in order.
                    startDate.setTime(newDate.getTime());
                    if (newDate.after(stopDate)) {
                        calendar.add(Calendar.DAY_OF_MONTH, +1);
                        newDate = calendar.getTime();
                        stopDate.setTime(newDate.getTime());
                    }
                }
                updateDateView(txtViewStart, startDate);
                updateDateView(txtViewStop,  stopDate);
                saveDates();
            }
        };
        
        View.OnClickListener showDP = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date updatePickerDate = new Date();
                whoId = v.getId();
                // The picker opens on the stop date unless the start view was tapped.
                updatePickerDate.setTime(stopDate.getTime());
                if (v.getId() == R.id.text_date_start) {
                    updatePickerDate.setTime(startDate.getTime());
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(updatePickerDate);
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(),
                        DatePickerDialog.THEME_HOLO_LIGHT,
                        dpListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dpDialog.show();
            }
            
        };
        
        txtViewStart = (TextView) rootView.findViewById(R.id.text_date_start);
        txtViewStop  = (TextView) rootView.findViewById(R.id.text_date_stop);
        // Must run after both text views are looked up, since loadDates fills them.
        loadDates();
        
        txtViewStart.setOnClickListener(showDP);
        txtViewStop.setOnClickListener(showDP);
        
        ListView historyListView = (ListView)rootView.findViewById(R.id.listViewHistory);
 
        adapter = new HistoryAdapter(getActivity());
        historyListView.setAdapter(adapter);
        historyListView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
            int position, long id) {

        Integer obj = adapter.getItem(position);
        Contract currentContract = application.getCurrentContract();
        // Start goes to 00:00:00 and stop to 23:59:59 so both end days are fully covered;
        // milliseconds keep whatever value the stored dates had.
        Calendar startCal = Calendar.getInstance(); 
        Calendar stopCal  = Calendar.getInstance();
        startCal.setTime(startDate);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        stopCal.setTime(stopDate);
        stopCal.set(Calendar.HOUR_OF_DAY, 23);
        stopCal.set(Calendar.MINUTE, 59);
        stopCal.set(Calendar.SECOND, 59);
        
        // The seven-day check uses the raw stored dates, not the widened calendars.
        if (!checkRange()) {
            String msgString = String.format(getResources().getString(R.string.history_out_of_range), MAX_DAYS_RANGE);
            Message msg = new Message("Warning", getResources().getString(R.string.msg_title_warning), msgString, Message.MESSAGE_TIME_SHORT, "Show");
            application.getObserver().setMessage(msg);
            return; 
        }
        // obj is unboxed for the comparison, so a null item would throw here.
        if (obj == SET_ROUTES) {
            // These locals shadow the Date fields and hold ISO 8601 text for the request.
            String startDate = Utility.getISO8601StringForDate(startCal.getTime());
            String stopDate = Utility.getISO8601StringForDate(stopCal.getTime());
            mainCallback.getRoutesList(currentContract.getContractId(), startDate, stopDate);
        }
    }
  
    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on every resume, not only on first display.
        mTracker.setScreenName(DEBUG_TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
