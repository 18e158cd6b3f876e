package it.lannora.gtsatsystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Collects a username and password and hands them to the host activity, which must implement
 * LoginListener.
 */
public class LoginFragment extends Fragment {
    private static final String DEBUG_TAG = "LoginFragment";

    private EditText userText;
    private EditText passwdText;
    private LoginListener activityCallback;
    private ApplicationController application;

    // Container Activity must implement this interface
    interface LoginListener {
        void onLoginClick(String user, String pwd);
    }


    /**
     * Trims the same way validate() does, so the values sent are the values that were checked.
     */
    private void sendLogin() {
        String username = userText.getText().toString().trim();
        String password = passwdText.getText().toString().trim();
        activityCallback.onLoginClick(username, password);
    }


    /**
     * Both fields must be non-empty after trimming, so input made only of spaces fails.
     */
    private Boolean validate() {
        Boolean valid = false;

        String username = userText.getText().toString().trim();
        String password = passwdText.getText().toString().trim();

        if (!(username.equals("")) && !(password.equals("")))
            valid = true;

        return valid;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The menu flag is set before invalidating, so the rebuilt menu includes this fragment's
        // items.
        setHasOptionsMenu(true);

        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application is set here because onCreateView reads its icon font and credentials
        // straight away.
        application = (ApplicationController)activity.getApplication();

        // this makes sure that the container activity has implemented the callback interface: if not the exception will be thrown
        try {
            activityCallback = (LoginListener)activity;
        }
        catch (ClassCastException e) {
            // Rethrows with the activity's name so the failure shows which host is missing the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }
    }


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        GtLog.printMethodName(DEBUG_TAG);

        // Inflate the layout for this fragment
        View loginView = inflater.inflate(R.layout.activity_login_fragment, container, false);
        Button loginButton = (Button) loginView.findViewById(R.id.buttonLogin);
        userText = (EditText) loginView.findViewById(R.id.userText);
        passwdText = (EditText) loginView.findViewById(R.id.passwordText);

        // get username icon field and set the icon font on it
        EditText userIcon = (EditText) loginView.findViewById(R.id.userIcon);
        userIcon.setTypeface(application.fontIconSL);

        // get password icon field and set the icon font on it
        EditText passwdIcon = (EditText) loginView.findViewById(R.id.pwdIcon);
        passwdIcon.setTypeface(application.fontIconSL);

        // if the app was updated, start the service that deletes the token id
        if (application.getAppUpdated()) {
            Intent gcmRemoveIIDService = new Intent(getActivity(), DeleteTokenIdService.class);
            getActivity().startService(gcmRemoveIIDService);
        }

        // get stored credentials
        String credentials[] = application.getCredentials();
        // Expects at least two entries: index 0 is the username and index 1 is the password.
        userText.setText(credentials[0]);
        passwdText.setText(credentials[1]);

        // Attach listener to the button
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden and the login is sent only when validation passes.
                if (validate()) {
                    // Hide keyboard when the login button is pressed
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    sendLogin();
                }
                else {
                    Message msg = new Message("Error",
                            getResources().getString(R.string.msg_title_error),
                            getResources().getString(R.string.login_error_validation),
                            Message.MESSAGE_TIME_LONG, "Show");
                    // A failed validation is reported through the application observer, not the
                    // login callback.
                    application.getObserver().setMessage(msg);
                }

            }
        });

        return loginView;

    }

}
