/*
 * Lets the user type a PIN twice and sends it to the server through ChangePinRequest. The PIN is
 * stored locally only after the server accepts it. A save click checks that both fields match,
 * shows a progress dialog and starts the request with this activity as its SaveCallback. A refusal
 * dismisses the dialog and shows the error on the PIN field. An acceptance writes the PIN to
 * AppPreferences, opens CaptureSignature and finishes.
 */
package com.solmetra.psomobile.preferences;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.server.ChangePinRequest;
import com.solmetra.psomobile.server.SaveCallback;

public class CreateNewPin extends Activity implements SaveCallback {
    private EditText pinField;
    private EditText confirmPinField;
    private ProgressDialog progressDialog;
    private String pin;

    private void showSaveProgress() {
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Saving, please wait...");
        // Cancel only closes the dialog; the request keeps running, so a late onPinAccepted still
        // saves the PIN and navigates.
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Cancel", (dialog, which) -> cancelSave(dialog, which));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be closed by back or by an outside tap, so its Cancel button is the
        // user's only way to close it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Posts the dismissal through runOnUiThread, so it runs on the main thread whichever thread
     * calls this.
     */
    private void dismissProgressOnUiThread() {
        runOnUiThread(() -> dismissProgress());
    }

    private void cancelSave(DialogInterface dialog, int which) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
        // Clearing the field turns a second dismissal, such as the one from onDestroy, into a
        // no-op.
        progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        dismissProgressOnUiThread();
        super.onDestroy();
    }

    private void onSaveClicked(View newPinButton) {
        // Kept in a field because onPinAccepted stores this value once the server accepts it.
        pin = pinField.getText().toString();
        String confirmPIN = confirmPinField.getText().toString();

        // Two empty fields also match, so an empty PIN is sent as well.
        if (!pin.equals(confirmPIN)) {
            confirmPinField.requestFocus();
            confirmPinField.setError("PIN does not match");
            return;
        }
        showSaveProgress();
        ChangePinRequest request = new ChangePinRequest(pin, this);
        request.execute(this, null);
    }

    private void onCancelClicked(View cancelButton) {
        finish();
    }

    private void showPinError(String error) {
        pinField.requestFocus();
        pinField.setError(error);
    }

    private void onPinSaved() {
        Toast.makeText(getBaseContext(), "PIN Saved", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, CaptureSignature.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPinRefused(String error) {
        dismissProgressOnUiThread();
        // A null or empty message is shown as Unknown error.
        final String displayError = error == null || error.isEmpty() ? "Unknown error" : error;
        runOnUiThread(() -> showPinError(displayError));
    }

    /**
     * The progress dialog is left up here. onPinSaved calls finish, and onDestroy then dismisses
     * the dialog.
     */
    @Override
    public void onPinAccepted() {
        AppPreferences prefs = new AppPreferences(this);
        prefs.setPin(pin);
        runOnUiThread(() -> onPinSaved());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_pin);

        ActionBar actionBar = getActionBar();
        AppUtils.setupActionBar(actionBar);

        pinField = (EditText)findViewById(R.id.editNewPIN);
        confirmPinField = (EditText)findViewById(R.id.editConfirmNewPIN);

        findViewById(R.id.save_button).setOnClickListener(v -> onSaveClicked(v));
        findViewById(R.id.cancel_button).setOnClickListener(v -> onCancelClicked(v));
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The action bar's home button acts like Cancel and closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
