/*
 * Shows the saved signature image and lets the user either discard it and return to
 * CaptureSignature or upload it with UserSignatureRequest. Upload results arrive through the
 * StatusCallback methods. onComplete records in AppPreferences that the e-signature is on the
 * server, then shows a toast and closes the screen. onWarning shows an alert. A progress dialog
 * covers the upload, and every dismissal goes through dismissProgressOnUiThread.
 */
package com.solmetra.psomobile.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.server.StatusCallback;
import com.solmetra.psomobile.server.UserSignatureRequest;
import com.solmetra.psomobile.settings.AppPreferences;

import java.io.File;

public class ConfirmSignature extends Activity implements StatusCallback {

    private ProgressDialog progressDialog;

    private void showProgress() {
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Saving, please wait...");
        //noinspection deprecation
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Cancel", (dialog, which) -> {
            onProgressCancelled(dialog, which);
        });
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressOnUiThread() {
        runOnUiThread(() ->
        {
            dismissProgress();
        });
    }

    /**
     * Only closes the dialog; the request already started is not stopped, and its callback still
     * arrives.
     */
    private void onProgressCancelled(DialogInterface dialog, int which) {
        dismissProgressOnUiThread();
    }

    private void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    private void onRecaptureClicked(View view) {
        File file = AppUtils.getSignatureFile(this);
        // The discarded image is removed before CaptureSignature opens; that screen writes a new
        // file on save.
        if (file.exists())
            file.delete();
        Intent intent = new Intent(this, CaptureSignature.class);
        startActivity(intent);
        finish();
    }

    private void onConfirmClicked(View view) {
        showProgress();
        // This activity serves as both the context and the StatusCallback that receives onWarning
        // or onComplete.
        new UserSignatureRequest(this).execute(this, null);
    }

    private void onSignatureSaved() {
        Toast.makeText(this, "Signature saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showErrorDialog(String errorMessage) {
        // Closes the progress dialog before showing the alert, so a warning leaves only the alert
        // on screen.
        dismissProgressOnUiThread();
        if (null == errorMessage || errorMessage.isEmpty())
            errorMessage = "Unknown error";
        AlertDialog dialogError = new AlertDialog.Builder(this)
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

    private void showErrorOnUiThread(String errorMessage) {
        runOnUiThread(() -> showErrorDialog(errorMessage));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_signature);
        ImageView imageView = (ImageView) findViewById(R.id.signature_viewer);
        File file = AppUtils.getSignatureFile(this);
        // With no file the image view stays empty, but Confirm still starts the upload.
        if (file.exists()) {
            String filename = file.getAbsolutePath();
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            imageView.setImageBitmap(bitmap);
        }
        AppUtils.setupActionBar(getActionBar());

        findViewById(R.id.recapture_button).setOnClickListener((view) -> onRecaptureClicked(view));
        findViewById(R.id.confirm_button).setOnClickListener((view) -> onConfirmClicked(view));
    }

    @Override
    protected void onDestroy() {
        dismissProgressOnUiThread();
        super.onDestroy();
    }

    @Override
    public void onWarning(String errorMessage) {
        showErrorOnUiThread(errorMessage);
    }

    @Override
    public void onComplete() {
        // From now on, this flag makes ChangePinPreference ask for the current PIN. Only this
        // preference write happens on the calling thread; the toast and finish are posted to the
        // UI thread.
        new AppPreferences(this).setESignatureOnServer(true);
        runOnUiThread(this::onSignatureSaved);
    }
}
