/*
 * Lets the user draw a signature, writes it as a PNG to the file returned by
 * AppUtils.getSignatureFile, then opens ConfirmSignature. The pad's listener enables Save and
 * Clear when it reports a signature and disables both when it is cleared. Pressing Save disables
 * the button, shows a modal progress dialog and runs saveSignature on a new thread. That thread
 * pads the bitmap to a 20:7 canvas, writes it, and posts onSaveResult back to the UI thread.
 * onSaveResult dismisses the dialog and either moves on to ConfirmSignature or shows a toast.
 */
package com.solmetra.psomobile.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CaptureSignature extends Activity {

    private SignaturePad signaturePad;
    private Button clearButton;
    private Button saveButton;
    /**
     * Holds the dialog shown during a save and is set to null whenever it is dismissed, so the
     * dismiss helpers can run more than once without harm.
     */
    private ProgressDialog progressDialog;

    private void showProgress() {
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Processing, please wait...");
        //noinspection deprecation
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Cancel", (dialog, which) -> {
            onProgressCancelled(dialog, which);
        });
        progressDialog.setIndeterminate(true);
        // Back and outside touches are ignored, so the Cancel button is the only way to close the
        // dialog before the save finishes.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Works from any thread: runOnUiThread runs the dismissal at once on the UI thread and
     * otherwise posts it there.
     */
    private void dismissProgressOnUiThread() {
        runOnUiThread(() -> {
            dismissProgress();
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

    private void onClearClicked(View view) {
        signaturePad.clear();
    }

    private void onSaveClicked(View view) {
        // Disabled first so a second tap cannot start another save thread while this one runs;
        // onSigned enables it again after the user draws.
        saveButton.setEnabled(false);
        showProgress();
        // File writing and PNG compression happen off the UI thread, and saveSignature reports
        // back through runOnUiThread.
        new Thread(this::saveSignature).start();
    }

    /**
     * Runs on the UI thread and receives the result of writeSignatureFile from saveSignature.
     */
    private void onSaveResult(boolean saved) {
        dismissProgressOnUiThread();

        if (saved) {
            Intent intent = new Intent(this, ConfirmSignature.class);
            startActivity(intent);
            // Finishing here means going back from ConfirmSignature does not return to the pad.
            finish();
        } else
            Toast.makeText(this, "Unable to store the signature", Toast.LENGTH_SHORT).show();
    }

    // Places the signature at the bottom left of a 20:7 canvas whose size is rounded up to multiples of 20 and 7
    private Bitmap padToAspectRatio(Bitmap signature) {
        // The 600x210 minimum is already exactly 20:7; the next two lines raise each side to at
        // least one pixel more than the signature.
        double targetWidth = 600;
        double targetHeight = 210;
        double targetAspectRatio = 20.0d / 7.0d;    // 2.857
        targetWidth = Math.max(targetWidth, signature.getWidth() + 1);
        targetHeight = Math.max(targetHeight, signature.getHeight() + 1);
        // A ratio of 1 or more means the canvas is relatively too wide, so the height is raised to
        // match; otherwise the width is raised. A side therefore only grows. Example: a 900x200
        // signature gives 901x210, ratio about 1.50, so the height becomes 901 / 2.857 ≈ 315.35,
        // rounded to 315.
        double adjustWidthRatio = (targetWidth / targetHeight) / targetAspectRatio;
        if (adjustWidthRatio >= 1)
            targetHeight = targetWidth / targetAspectRatio;
        else
            targetWidth = targetHeight * targetAspectRatio;
        int newWidth = (int) Math.round(targetWidth);
        int newHeight = (int) Math.round(targetHeight);
        // The loop stops only when width is 20k and height is 7k for the same k, since only then
        // does the division equal 20/7 exactly. Example: 901x315 rounds the width up to 920;
        // 920:315 is too wide, so the height steps to 316, then rounds up to 322, and 920/322
        // equals 20/7.
        while (true) {
            if (0 < newWidth % 20)
                newWidth = (newWidth / 20 + 1) * 20;
            if ((double) newWidth / (double) newHeight == targetAspectRatio)
                break;
            if (0 < newHeight % 7)
                newHeight = (newHeight / 7 + 1) * 7;
            if ((double) newWidth / (double) newHeight == targetAspectRatio)
                break;
            // Grows the side that is short of 20:7, so the multiples of 20 and 7 meet.
            if (newWidth * 7 > newHeight * 20)
                ++newHeight;
            else
                ++newWidth;
        }

        // ARGB_8888 keeps an alpha channel, so the padding stays transparent in the PNG.
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap staticBitmap = Bitmap.createBitmap(newWidth, newHeight, conf);
        Canvas canvas = new Canvas(staticBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        float x = 1;
        // Draws the signature one pixel in from the left and one pixel up from the bottom; the
        // extra pixel added to each side earlier keeps it inside the canvas.
        float y = Math.round(newHeight - signature.getHeight()) - 1;
        canvas.drawBitmap(signature, x, y, null);
        return staticBitmap;
    }

    private void saveSignature() {
        // Runs on the background thread: gets the pad's transparent bitmap, then pads and writes
        // it before posting the result.
        boolean saved = writeSignatureFile(signaturePad.getTransparentSignatureBitmap(true));
        runOnUiThread(() ->
        {
            onSaveResult(saved);
        });
    }

    /**
     * Returns true only when the file is opened, written and closed without an IOException; any
     * IOException is printed and turned into false.
     */
    private boolean writeSignatureFile(Bitmap signature) {
        boolean successful = false;
        try {
            File file = AppUtils.getSignatureFile(this);
            signature = padToAspectRatio(signature);
            OutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            signature.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            successful = true;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return successful;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_signature);
        AppUtils.setupActionBar(getActionBar());

        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Equal minimum and maximum widths keep the stroke width constant rather than varying with
        // drawing speed.
        signaturePad.setMinWidth(2);
        signaturePad.setMaxWidth(2);
        // Save and Clear follow this listener: onSigned() enables both, onClear() disables both,
        // onStartSigning() does nothing.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }

            @Override
            public void onStartSigning() {
            }
        });

        // The listener above reads these buttons only when the pad reports an event, by which time
        // both fields are set.
        clearButton = (Button) findViewById(R.id.clear_button);
        saveButton = (Button) findViewById(R.id.save_button);

        clearButton.setOnClickListener((view) -> onClearClicked(view));
        saveButton.setOnClickListener((view) -> onSaveClicked(view));
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing when the activity is destroyed.
        dismissProgressOnUiThread();
        super.onDestroy();
    }
}
