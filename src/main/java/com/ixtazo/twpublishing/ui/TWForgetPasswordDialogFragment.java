/*
 * Shows a dialog with one e-mail field. On Send, the trimmed address is URL-encoded, appended to
 * the ForgotPassword service path and sent asynchronously through TWApiClient. The outcome appears
 * as a toast: the server's "Message" text on success, or a fixed failure text when the query fails
 * or the request cannot be started. Cancel, or an address that is empty after trimming, sends
 * nothing.
 */
package com.ixtazo.twpublishing.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.view.TWToast;

import org.json.JSONObject;

/**
 * Asks the user's e-mail address and has the server send a new password (ForgotPassword).
 */
public class TWForgetPasswordDialogFragment extends DialogFragment {

    private static final String TAG = "TWForgetPasswordDialogFragment";
    private static final String FORGOT_PASSWORD_URL = "Session/SessionService.svc/json/ForgotPassword/";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText txtEmail = new EditText(getActivity());
        txtEmail.setHint(R.string.email_hint);
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forget_password)
                .setView(txtEmail)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = txtEmail.getText().toString().trim();
                        // Whitespace-only input is ignored, and the dialog still closes because an
                        // AlertDialog button dismisses it.
                        if (email.length() > 0) {
                            // getActivity is read inside the click, while the fragment is still
                            // attached, and only its application context is passed on.
                            sendForgotPassword(getActivity().getApplicationContext(), email);
                        }
                    }
                })
                .create();
    }

    // The answer may come after the dialog is gone, so it is shown with the application context.
    private static void sendForgotPassword(final Context context, String email) {
        try {
            new TWApiClient(context).executeAsync(FORGOT_PASSWORD_URL + Uri.encode(email), JSONObject.class,
                    new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                        @Override
                        public void onQuerySuccess(JSONObject result) {
                            // optString gives an empty string when the answer has no Message, so
                            // the toast can be blank.
                            new TWToast(context, result.optString("Message")).show();
                        }

                        @Override
                        public void onQueryFailure() {
                            new TWToast(context, R.string.forget_password_failed).show();
                        }
                    });
        } catch (TWApiException e) {
            // Thrown while building the client or starting the call. The user gets the same
            // failure text as for a failed query.
            Log.e(TAG, "forgot password", e);
            new TWToast(context, R.string.forget_password_failed).show();
        }
    }
}
