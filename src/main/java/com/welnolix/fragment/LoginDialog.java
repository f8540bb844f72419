/*
 * Shows a login dialog that sends the entered code to the Welnolix service and reacts to the
 * asynchronous answer. onCreate takes the App first, and onCreateDialog must run before doLogin
 * because it binds the views the callback later changes. The Go key and the login button both lead
 * to doLogin, which swaps the action icon for a busy indicator until the callback returns. On a
 * granted login it dismisses itself, refreshes subscriptions, marks the app logged in and unlocks
 * the sliding menu. On a refusal or a network failure it shows an error and logs an analytics
 * event.
 */
package com.welnolix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolix.App;
import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.activity.SlidingMenuActivity;
import com.welnolix.object.WelnolixLogin;
import com.welnolix.object.WelnolixResponse;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginDialog extends DialogFragment {

    private Button btnLogin;
    private EditText login;
    private View actionIcon;
    private View busy;
    private TextView error_message;
    private App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The App is kept because the callback uses it for toasts, subscriptions and tracking, and
        // may run after the dialog is gone.
        app = (App) getActivity().getApplication();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.login_title);
        View v = View.inflate(getActivity(), R.layout.login_dialog, null);

        btnLogin = (Button) v.findViewById(R.id.login);
        login = (EditText) v.findViewById(R.id.login_edit);
        login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textview, int actionid, KeyEvent keyevent) {
                boolean handled = false;
                // Only IME_ACTION_GO starts a login. Returning false for other actions leaves them
                // to the default keyboard handling.
                if (actionid == EditorInfo.IME_ACTION_GO) {
                    doLogin();
                    handled = true;
                }
                return handled;
            }
        });
        actionIcon = v.findViewById(R.id.action);
        busy = v.findViewById(R.id.busy);
        error_message = (TextView) v.findViewById(R.id.error_msg);

        builder.setView(v);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        // The join button opens the URL from R.string.join_link in whatever app handles
        // ACTION_VIEW, outside this dialog.
        v.findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.join_link))));
            }
        });

        return builder.create();
    }

    /**
     * Views are swapped before the request so the busy state shows at once. Both callback paths
     * swap them back.
     */
    private void doLogin() {
        actionIcon.setVisibility(View.GONE);
        busy.setVisibility(View.VISIBLE);

        Callback<WelnolixResponse> callback = new Callback<WelnolixResponse>() {

            @Override
            public void success(WelnolixResponse welnolixResponse, Response response) {
                Debug.print("Login response: " + response);
                busy.setVisibility(View.GONE);
                actionIcon.setVisibility(View.VISIBLE);
                // Access is granted only when the response counts as a success and its body has
                // logged_in equal to 1.
                if (WelnolixResponse.isSuccess(welnolixResponse)) {
                    if (welnolixResponse.body != null && welnolixResponse.body.logged_in == 1) {
                        // The isAdded check keeps dismiss from running on a fragment that has
                        // already been detached. The toast uses the application context, so it
                        // still shows after dismissal.
                        if (isAdded()) dismiss();
                        Toast.makeText(app, "Bedankt voor het inloggen.", Toast.LENGTH_LONG).show();
                        app.getSubscriptions(true);
                        app.setLoggedIn(true);
                        if (getActivity() instanceof SlidingMenuActivity) {
                            ((SlidingMenuActivity) getActivity()).setSlidingEnabled(true);
                        }
                        EasyTracker.getInstance(app).send(MapBuilder.createEvent("partner_specific", "automatic", "login_access_granted", null).build());
                    }
                } else {
                    // The error text holds the service message followed by its code in parentheses
                    // on a new line.
                    error_message.setText( WelnolixResponse.getErrorMessage(welnolixResponse) + "\n(" + WelnolixResponse.getErrorCode(welnolixResponse) + ")");
                    EasyTracker.getInstance(app).send(MapBuilder.createEvent("partner_specific", "automatic", "login_access_denied", null).build());
                }
            }

            // Any transport error gets the generic connection message, not the service's own text,
            // and is tracked like a refused login.
            @Override
            public void failure(RetrofitError error) {
                Debug.print("Login error: " + error.toString());
                busy.setVisibility(View.GONE);
                actionIcon.setVisibility(View.VISIBLE);
                error_message.setText(R.string.error_check_connection);
                EasyTracker.getInstance(app).send(MapBuilder.createEvent("partner_specific", "automatic", "login_access_denied", null).build());
            }
        };

        // The code is upper-cased before sending, so input is not case-sensitive for the service.
        // The device UUID and the extension identifier go with every request.
        app.getWelnolixService().login(new WelnolixLogin(login.getText().toString().toUpperCase()), App.getUuid(), getString(R.string.extensionIdentifier), callback);
    }

}
