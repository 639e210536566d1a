/*
 * Base receiver for the scanner side: it listens on the shared scan-result action and turns
 * shutdown or continue extras into abstract callbacks. Each instance registers itself in its
 * constructor, so callers only need to call unregister when done.
 */
package com.solmetra.datamatrixscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ScanControlReceiver extends BroadcastReceiver {
	/**
	 * Shared by all instances, set from the first constructor's context and reused after that.
	 */
	private static LocalBroadcastManager broadcastManager;
	
	public ScanControlReceiver(Context context) {
		if (broadcastManager == null) broadcastManager = LocalBroadcastManager.getInstance(context);
		
		register();
	}
	
	protected abstract void onContinueScan();
	
	protected abstract void onShutdownScan();

	public void register() {
		broadcastManager.registerReceiver(this, new IntentFilter("com.solmetra.psomobile.SCANRESULT"));
	}

	public void unregister() {
		broadcastManager.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean stop = intent.getBooleanExtra("SCAN_SHUTDOWN", false);
		boolean again = intent.getBooleanExtra("SCAN_CONTINUE", false);
		
		// Shutdown wins when both extras are true, and an intent with neither, such as a result or
		// manual broadcast, is ignored.
		if (stop) onShutdownScan();
		else if (again) onContinueScan();
	}
}
