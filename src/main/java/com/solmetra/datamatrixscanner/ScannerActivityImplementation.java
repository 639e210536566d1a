/*
 * Runs the full-screen Data Matrix scanner: the ZXing view decodes a code, handleResult parses it,
 * beeps and broadcasts the ScanResult, and the preview stays paused until a continue broadcast
 * resumes it. The camera starts in onResume and stops in onPause, while the control receiver and
 * BeepManager live from onCreate to onDestroy. The flash choice survives recreation through the
 * saved bundle.
 */
package com.solmetra.datamatrixscanner;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner screen. Decoded codes arrive through handleResult(), and a shutdown broadcast closes
 * it with RESULT_OK.
 */
public class ScannerActivityImplementation extends Activity implements ZXingScannerView.ResultHandler, ComponentCallbacks2 {
	private ZXingScannerView scannerView;
	/**
	 * Wanted torch state, reapplied on every resume after the camera restarts.
	 */
	private boolean flashOn;
	private BeepManager beepManager;
	private ScanControlReceiver scanControlReceiver;
	
	private final View.OnClickListener flashToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			flashOn = !flashOn;
			scannerView.setFlash(flashOn);
		}
	};
	
	private void closeScanner() {
		finish();
	}

	@Override
	public void handleResult(Result result) {
		// The same resumeCameraPreview(this) call as the failure branch runs only from
		// onContinueScan, so after a successful parse, scanning resumes only when a continue
		// broadcast arrives.
		ScanResult scanResult = ScanResultParser.parse(result.getText());
		
		// Null means the text did not match the expected field layout or a numeric field did not
		// parse.
		if (scanResult != null) {
			// beepManager is null after onLowMemory released it, and then no feedback plays.
			if (beepManager != null) beepManager.playFeedback();
			ScanResultReceiver.sendResult(getApplicationContext(), scanResult);
		} else {
			//if it fails parsing, scan again
			scannerView.resumeCameraPreview(this);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		List<com.google.zxing.BarcodeFormat> formats = new ArrayList<>(1);
		// Only Data Matrix codes are decoded.
		formats.add(com.google.zxing.BarcodeFormat.DATA_MATRIX);
		scannerView = new ZXingScannerView(this);
		scannerView.setFormats(formats);
		
		// The layout must be set before the findViewById calls below, which supply the container
		// the scanner view is added to.
		setContentView(LayoutIds.scannerLayoutId);
		
		ViewGroup previewContainer = findViewById(ViewIds.previewContainerId);
		previewContainer.addView(scannerView);
		
		// onResume later applies the restored choice to the camera.
		if (state != null) flashOn = state.getBoolean("KEY_FLASH_STATE", false);
		Button flashButton = findViewById(ViewIds.flashButtonId);
		// Each button is optional, so a layout without one simply lacks that action.
		if (flashButton != null) flashButton.setOnClickListener(flashToggleListener);
		
		Button cancelButton = findViewById(ViewIds.cancelButtonId);
		if (cancelButton != null)
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					closeScanner();
				}
			});
		
		// Manual entry is left to the caller: it gets SCAN_MANUAL on the result action.
		Button manualButton = findViewById(ViewIds.manualButtonId);
		if (manualButton != null)
			manualButton.setOnClickListener(v -> LocalBroadcastManager.getInstance(getApplicationContext())
					.sendBroadcast(new Intent("com.solmetra.psomobile.SCANRESULT").putExtra("SCAN_MANUAL", true)));
		
		// The constructor registers this receiver, and the unregister call in onDestroy balances
		// it.
		scanControlReceiver = (new ScanControlReceiver(this) {
			@Override
			protected void onContinueScan() {
				scannerView.resumeCameraPreview(ScannerActivityImplementation.this);
			}
			
			@Override
			protected void onShutdownScan() {
				Runnable closeInstance = new Runnable() {
					@Override
					public void run() {
						ScannerActivityImplementation.this.setResult(Activity.RESULT_OK);
						closeScanner();
					}
				};
				// A shutdown sent with sendBroadcastSync runs this callback on the sender's
				// thread, so closing is posted to the UI thread.
				runOnUiThread(closeInstance);
			}
		});
		
		beepManager = new BeepManager(this);
		// The constructor already called configure(false, true), so this call only refreshes the
		// flags, unless the first call failed to create a player, in which case it tries again.
		beepManager.configure(false, true);
	}
	
	@Override
	public void onDestroy() {
		// Balances the registration done in the ScanControlReceiver constructor.
		scanControlReceiver.unregister();
		if (beepManager != null) beepManager.close();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		//too little memory, release the beep instance
		if (beepManager != null) beepManager.close();
		// With the field null, handleResult and onDestroy skip the manager, and nothing in this
		// activity recreates it.
		beepManager = null;
	}
	
	@Override
	protected void onPause() {
		// Stops the camera while hidden; onResume restarts it and reapplies the handler and flash.
		scannerView.stopCamera();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is set again on each resume before the camera starts, so decoded codes reach
		// handleResult.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
		scannerView.setFlash(flashOn);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEY_FLASH_STATE", flashOn);
	}
}
