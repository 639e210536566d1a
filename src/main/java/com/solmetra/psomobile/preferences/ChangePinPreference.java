/*
 * Dialog preference that sets or changes the user's PIN through the server. When AppPreferences
 * says no e-signature is on the server, onBindDialogView hides the current-PIN field and Confirm
 * goes straight to ChangePinRequest. Otherwise ValidatePinRequest checks the current PIN first.
 * Both requests answer through onPinAccepted and onPinRefused, and awaitingResult tells which
 * request a callback belongs to. On success the new PIN is stored locally, a toast is shown and
 * the dialog closes. The callbacks hand UI work to the activity's UI thread, so they can run on
 * another thread.
 */
package com.solmetra.psomobile.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.server.ChangePinRequest;
import com.solmetra.psomobile.server.SaveCallback;
import com.solmetra.psomobile.server.ValidatePinRequest;
import com.solmetra.psomobile.settings.AppPreferences;

@SuppressWarnings("FieldCanBeLocal")
public class ChangePinPreference extends DialogPreference implements SaveCallback {

    private EditText confirmPinField;
    private EditText currentPinField;
    private EditText newPinField;
    private ProgressDialog progressDialog;
    /**
     * Reset on every bind; true when there is no current PIN on the server to validate.
     */
    private boolean noCurrentPin;
    /**
     * True only while validation is pending. It decides which step onPinAccepted and onPinRefused belong
     * to.
     */
    private boolean awaitingResult;
    /**
     * Captured on Confirm and read later by onPinAccepted, both to send the change request and to
     * store the PIN locally.
     */
    private String currentPin;
    private String newPin;

    public ChangePinPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(noCurrentPin ?
                "Saving, please wait..." : "Validating, please wait...");
        //noinspection deprecation
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Cancel", (dialog, which) -> {
            onProgressCancelled(dialog, which);
        });
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The preference's context must be an Activity; these helpers cast it to reach runOnUiThread.
     */
    private void dismissProgressOnUiThread() {
        ((Activity) getContext()).runOnUiThread(() -> {
            dismissProgress();
        });
    }

    private void showErrorOnUiThread(String errorMessage) {
        ((Activity) getContext()).runOnUiThread(() -> {
            showErrorDialog(errorMessage);
        });
    }

    private void onProgressCancelled(DialogInterface dialog, int which) {
        if (null != progressDialog && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    private void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    private void showErrorDialog(String errorMessage) {
        // A null or empty message falls back to a generic text.
        if (null == errorMessage || errorMessage.isEmpty())
            errorMessage = "Unknown error";
        AlertDialog dialogError = new AlertDialog.Builder(getContext())
                .setTitle("PSO Mobile")
                .setIcon(R.drawable.ic_launcher)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    dialog.dismiss();
                })
                .create();
        dialogError.show();
    }

    private void showCurrentPinError(String message) {
        currentPinField.requestFocus();
        currentPinField.setError(message);
    }

    /**
     * Relabels the open dialog once validation passes; does nothing if Cancel has already cleared
     * it.
     */
    private void updateProgressToSaving() {
        if (null != progressDialog)
            progressDialog.setMessage("Saving, please wait...");
    }

    /**
     * Runs on the UI thread after the change succeeded and the PIN was stored; closing the dialog
     * ends the flow.
     */
    private void onPinChanged() {
        Toast.makeText(getContext(), noCurrentPin ? "PIN Saved" : "PIN Changed", Toast.LENGTH_SHORT).show();
        dismissProgressOnUiThread();
        getDialog().dismiss();
    }

    private void onConfirmClicked(View view) {
        currentPin = currentPinField.getText().toString();
        newPin = newPinField.getText().toString();
        String confirmPin = confirmPinField.getText().toString();
        // Checks run in order: the confirmation must match, then the new PIN must differ from the
        // current one. Either error keeps the dialog open with the field focused.
        if (!newPin.equals(confirmPin)) {
            confirmPinField.requestFocus();
            confirmPinField.setError("PIN does not match");
        } else if (newPin.equals(currentPin)) {
            newPinField.requestFocus();
            newPinField.setError("New PIN must not be the same");
        } else {
            // Set before any request, so the next onPinAccepted or onPinRefused is taken as the
            // first step's result.
            awaitingResult = true;
            showProgress();
            // With no current PIN, onPinAccepted is called directly to skip validation and go straight
            // to ChangePinRequest.
            if (noCurrentPin)
                onPinAccepted();
            else
                new ValidatePinRequest(currentPin, this).execute(getContext(), null);
        }
    }

    @Override
    public void onPinRefused(String errorMessage) {
        // The progress dialog is closed in both cases. While awaitingResult is true the refusal is
        // about the current PIN and is shown on that field; otherwise it came from
        // ChangePinRequest and is shown in an alert.
        dismissProgressOnUiThread();
        if (null == errorMessage || errorMessage.isEmpty())
            errorMessage = "Incorrect PIN";
        if (awaitingResult) {
            // Copied to an effectively final local so the lambda can capture it, because
            // errorMessage is reassigned above.
            String finalErrorMessage = errorMessage;
            ((Activity) getContext()).runOnUiThread(() -> showCurrentPinError(finalErrorMessage));
        } else
            showErrorOnUiThread(errorMessage);
    }

    @Override
    public void onActivityDestroy() {
        // Closes a progress dialog still showing when the hosting activity is destroyed.
        dismissProgressOnUiThread();
        super.onActivityDestroy();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reset on each bind so a later e-signature upload is picked up the next time the dialog
        // opens.
        noCurrentPin = false;
        currentPinField = (EditText) view.findViewById(R.id.editCurrentPin);
        newPinField = (EditText) view.findViewById(R.id.editNewPIN);
        confirmPinField = (EditText) view.findViewById(R.id.editConfirmNewPIN);
        if (!new AppPreferences(getContext()).isESignatureOnServer()) {
            noCurrentPin = true;
            currentPinField.setVisibility(View.GONE);
            view.findViewById(R.id.txtCurrentPin).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPinAccepted() {
        // The first acceptance starts ChangePinRequest and clears the flag; the second, from that
        // request, stores the PIN. Example with a current PIN: Confirm → ValidatePinRequest →
        // onPinAccepted (flag true) → ChangePinRequest → onPinAccepted (flag false) → setPin.
        if (awaitingResult) {
            // With no current PIN the dialog already reads "Saving", so only the validation path
            // relabels it.
            if (!noCurrentPin)
                ((Activity) getContext()).runOnUiThread(this::updateProgressToSaving);
            awaitingResult = false;
            new ChangePinRequest(newPin, this).execute(getContext(), null);
        } else {
            // Stored under a key that includes the current user ID, so each user keeps a separate
            // local PIN.
            new AppPreferences(getContext()).setPin(newPin);
            ((Activity) getContext()).runOnUiThread(this::onPinChanged);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        AlertDialog d = (AlertDialog) getDialog();
        Button btn = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replaces the positive button's listener after the dialog is shown, so a press runs
        // onConfirmClicked and does not close the dialog by default.
        btn.setOnClickListener(this::onConfirmClicked);
    }
}
