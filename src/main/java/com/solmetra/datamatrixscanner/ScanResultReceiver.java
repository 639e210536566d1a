/*
 * Base receiver for the side that consumes scans: it gets parsed results and manual-entry
 * requests, and sends continue and shutdown commands back on the same local action that
 * ScanControlReceiver listens on. Unlike that class, it does not register in its constructor, so
 * register must be called before results can arrive.
 */
package com.solmetra.datamatrixscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ScanResultReceiver extends BroadcastReceiver {
	private static LocalBroadcastManager broadcastManager;
	
	public ScanResultReceiver(Context context) {
		if (broadcastManager == null) broadcastManager = LocalBroadcastManager.getInstance(context);
	}
	
	protected abstract void onScanResult(Context context, ScanResult result);
	
	protected abstract void onManualScan();

	/**
	 * Static so the scanner screen can send without an instance; it gets the manager from the
	 * given context.
	 */
	public static void sendResult(Context context, ScanResult result) {
		Intent intent = new Intent("com.solmetra.psomobile.SCANRESULT");
		intent.putExtra("SCAN_RESULT", result);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public void sendContinue() {
		Intent intent = new Intent("com.solmetra.psomobile.SCANRESULT");
		intent.putExtra("SCAN_CONTINUE", true);
		broadcastManager.sendBroadcast(intent);
	}

	public void register() {
		broadcastManager.registerReceiver(this, new IntentFilter("com.solmetra.psomobile.SCANRESULT"));
	}

	public void sendShutdown() {
		Intent intent = new Intent("com.solmetra.psomobile.SCANRESULT");
		intent.putExtra("SCAN_SHUTDOWN", true);
		// Synchronous delivery runs the scanner's shutdown callback before this receiver
		// unregisters on the next line.
		broadcastManager.sendBroadcastSync(intent);

		unregister();
	}

	public void unregister() {
		broadcastManager.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Continue and shutdown intents from this class arrive here too, since they share the
		// action, and are ignored because they carry neither SCAN_RESULT nor SCAN_MANUAL.
		ScanResult result = intent.getParcelableExtra("SCAN_RESULT");
		if (result != null) onScanResult(context, result);

		else {
			boolean fromManual = intent.getBooleanExtra("SCAN_MANUAL", false);
			if (fromManual) this.onManualScan();
		}
	}
}
