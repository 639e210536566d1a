/*
 * Walks the user through signing a queue of affidavits one at a time. onCreate starts the location
 * service when it can, shows a progress dialog and requests the list, and onJobsLoaded hands that
 * list to the UI thread. fetchNextAffidavit then removes the head entry and downloads it, and
 * onFileSaved renders the PDF. E-sign checks the location permission and providers, then shows an
 * agreement dialog; it signs with the last known location, or waits for the first one. A
 * successful sign or a completed update request moves on to the next entry, and request failures
 * show an error dialog whose OK leaves the screen.
 */
package com.solmetra.psomobile;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmetra.psomobile.data.LocatedEntry;
import com.solmetra.psomobile.data.LookupEntry;
import com.solmetra.psomobile.pdfrendererview.PdfRendererView;
import com.solmetra.psomobile.pdfrendererview.RenderQuality;
import com.solmetra.psomobile.server.AffidavitDownloadRequest;
import com.solmetra.psomobile.server.AffidavitListRequest;
import com.solmetra.psomobile.server.AffidavitSignRequest;
import com.solmetra.psomobile.server.CancelAffidavitRequest;
import com.solmetra.psomobile.server.CompletionListener;
import com.solmetra.psomobile.server.ResultCallback;
import com.solmetra.psomobile.server.ServiceListener;
import com.solmetra.psomobile.server.StatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AffidavitsActivity extends Activity implements ServiceListener, StatusListener, LocationReceiver.LocationUpdateListener, CompletionListener, ResultCallback
{
  /**
   * At most one progress dialog exists. showProgress reuses it by changing the message, and
   * hideProgress clears the field so the next showProgress builds a new one.
   */
  private ProgressDialog progressDialog;
  private PdfRendererView pdfViewer;
  /**
   * Queue of entries not yet downloaded, consumed from the front. It is assigned only in
   * onAffidavitsLoaded, so fetchNextAffidavit needs that call first.
   */
  private List<LookupEntry> affidavits;
  private LocationReceiver locatorReceiver;
  private boolean locatorStarted;
  private Location lastLocation;
  /**
   * Set when Agree is tapped before any location has arrived; onLocationChanged clears it and
   * starts signing.
   */
  private boolean waitingForLocation;
  /**
   * The entry removed from the queue most recently; sign and update act on it. It stays null until
   * the first fetch, so both buttons do nothing before then.
   */
  private LookupEntry currentAffidavit;
  /**
   * currentIndex is pre-incremented per fetch, so it is 1-based in the message: with 3 entries the
   * messages read "1 of 3", "2 of 3", "3 of 3".
   */
  private int totalCount;
  private int currentIndex;

  private void showProgress(final String msg)
  {
    if(null != progressDialog)
    {
      progressDialog.setMessage(msg);
      return;
    }

    // The dialog is not cancelable, so only its Cancel button closes it. Cancel leaves the screen
    // while requests keep running; later results are ignored through the isFinishing checks.
    progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
    progressDialog.setMessage(msg);
    progressDialog.setButton(Dialog.BUTTON_NEUTRAL, "Cancel", (dialog, which) -> onProgressCancelled(dialog, which));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  @Override
  public void onFileSaved(final String path)
  {
    // Rendering touches views, so it runs on the UI thread, and the progress dialog is hidden only
    // after the file has been handed to the viewer.
    runOnUiThread(() ->
    {
      pdfViewer.renderFile(path, RenderQuality.NORMAL);
      hideProgress();
    });
  }

  private void hideProgress()
  {
      if(null != progressDialog && progressDialog.isShowing())
        progressDialog.dismiss();

    // Cleared even when the dialog was not showing, so the next showProgress never reuses a
    // dismissed dialog.
    progressDialog = null;
  }

  private void showErrorDialog(final String msg)
  {
    // A request that ends after the screen was left (Cancel) shows nothing on it.
    if(isFinishing())
      return;

    hideProgress();
    // A null or empty message becomes "Unknown error", so the dialog never shows a blank message.
    final String msgReal = (null == msg || msg.isEmpty()) ? "Unknown error" : msg;

    final AlertDialog dlg = new AlertDialog.Builder(this)
      .setTitle("PSO Mobile")
      .setIcon(R.drawable.ic_launcher)
      .setMessage(msgReal)
      .setPositiveButton(android.R.string.ok, (dialog, which) -> onErrorOk(dialog, which)).create();

    dlg.show();
  }

  private void showLoadError(final String msg)
  {
    showErrorDialog(msg);
  }

  /**
   * Downloads the next queued affidavit. When the queue is empty, it leaves the screen and shows a
   * centered toast, which ends the signing run.
   */
  void fetchNextAffidavit()
  {
    if(isFinishing())
      return;

    if(affidavits.isEmpty())
    {
      leaveScreen();
      final Toast toast = Toast.makeText(this, "No more affidavits to sign", Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      return;
    }

    showProgress(String.format(Locale.US, "Retrieving affidavit %d of %d...", ++currentIndex, totalCount));
    // The entry is removed before its download starts, so a failed download is not retried by the
    // next fetch.
    currentAffidavit = affidavits.remove(0);
    // This activity is the listener, so the download outcome comes back through its callbacks.
    new AffidavitDownloadRequest(currentAffidavit, this).execute(this, null);
  }

  private void onAffidavitsLoaded(final List<LookupEntry> entries)
  {
    if(isFinishing())
      return;

    // An empty list shows a dialog whose Dismiss leaves the screen; the progress dialog is hidden
    // first so the two don't overlap.
    if(entries.isEmpty())
    {
      hideProgress();
      new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
        .setMessage("There are no affidavits to sign right now")
        .setNeutralButton("Dismiss", (dialog, which) -> onNoAffidavitsDismissed(dialog, which))
        .show();
    }
    else
    {
      // The counters restart with each new list so the progress message counts from 1 up to the
      // list's size.
      currentIndex = 0;
      totalCount = entries.size();
      affidavits = entries;
      fetchNextAffidavit();
    }
  }

  @Override
  public void onJobsLoaded(List<LookupEntry> entries)
  {
    runOnUiThread(() -> onAffidavitsLoaded(entries));
  }

  private void onESignClicked(View view)
  {
    if(null != currentAffidavit)
      showSignAgreement();
  }

  private void onUpdateClicked(View view)
  {
    if(null != currentAffidavit)
      requestUpdate();
  }

  @Override
  public void onError(String msg)
  {
    runOnUiThread(() -> showLoadError(msg));
  }

  private void showSignError(final String msg)
  {
    showErrorDialog(msg);
  }

  /**
   * A successful sign goes straight to the next affidavit; a failure shows the error dialog, which
   * leaves the screen.
   */
  private void onSignResult(boolean success, final String msg)
  {
    if(success)
    {
      fetchNextAffidavit();
      return;
    }

    showErrorDialog(msg);
  }

  @Override
  public void onResult(boolean success, final String msg)
  {
    runOnUiThread(() -> onSignResult(success, msg));
  }

  @Override
  public void onDone()
  {
    runOnUiThread(() -> fetchNextAffidavit());
  }

  @Override
  public void onFailure(String msg)
  {
    // Routed through onJobsError, so this failure also reaches showErrorDialog on the UI thread.
    onJobsError(msg);
  }

  @Override
  public void onJobsError(String msg)
  {
    runOnUiThread(() -> showSignError(msg));
  }

  @Override
  public void onDownloadFailed(String msg)
  {
    onJobsError(msg);
  }

  /**
   * Finishes with the slide-back transition, the reverse of the one used when opening screens.
   */
  private void leaveScreen()
  {
    finish();
    overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
  }

  private void onProgressCancelled(DialogInterface dialog, int which)
  {
    leaveScreen();
  }

  private void onErrorOk(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    leaveScreen();
  }

  private void onNoAffidavitsDismissed(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    leaveScreen();
  }

  /**
   * Sends the current entry in an update request; onDone then fetches the next affidavit.
   */
  private void requestUpdate()
  {
    showProgress("Updating ...");
    new CancelAffidavitRequest(currentAffidavit, this).execute(this, null);
  }

  private void startSigning()
  {
    showProgress("Signing ...");
    // Pairs the entry with the last known location; startSigning is only reached once lastLocation
    // has been set.
    final LocatedEntry le = new LocatedEntry();
    le.entry = currentAffidavit;
    le.location = lastLocation;
    new AffidavitSignRequest(le, this).execute(this, null);
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // Every fix is kept, so a later sign uses the newest location.
    lastLocation = location;

    if(waitingForLocation)
    {
      waitingForLocation = false;
      // Posts startSigning to run later instead of calling it inside the location callback.
      Handler h = new Handler();
      h.post(() -> startSigning());
    }
  }

  /**
   * Returns without starting when the fine-location permission is missing, when neither the GPS
   * nor the network provider is enabled, or when the app is not in the foreground. locatorStarted
   * is set only after a real start, so showSignAgreement can try again.
   */
  private void startLocator()
  {
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      return;

    final LocationManager locMan = (LocationManager)getSystemService(LOCATION_SERVICE);
    final List<String> providers = locMan.getProviders(true);

    if(!providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER))
      return;

    final ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

    // Start the locator only while the app is in the foreground
    if(null == procInfos || procInfos.get(0).importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
      return;

    locatorReceiver = new LocationReceiver(this);
    // The receiver is registered before the service starts, so broadcasts sent as soon as it runs
    // are delivered.
    LocalBroadcastManager.getInstance(this).registerReceiver(locatorReceiver, new IntentFilter("com.solmetra.psomobile.LOCATOR_MSG"));
    startService(new Intent(getApplicationContext(), LocatorService.class));
    locatorStarted = true;
  }

  private void openLocationSettings(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    startActivity(i);
  }

  private void onAgreeClicked(Dialog dialog, View view)
  {
    dialog.dismiss();

    // With no fix yet, signing is deferred: onLocationChanged starts it once waitingForLocation is
    // set.
    if(null == lastLocation)
    {
      waitingForLocation = true;
      showProgress("Waiting for location ...");
      return;
    }

    startSigning();
  }

  /**
   * Checks, in order, the fine-location permission, an enabled GPS or network provider and the
   * running locator, then shows the agreement dialog. A missing permission triggers a request
   * whose grant calls this method again.
   */
  private void showSignAgreement()
  {
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
    {
      final List<String> perms = new ArrayList<>();
      perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
      // Request code 0 is the one onRequestPermissionsResult checks before reacting.
      ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 0);
      return;
    }

    final LocationManager locMan = (LocationManager)getSystemService(LOCATION_SERVICE);
    final List<String> providers = locMan.getProviders(true);

    // Signing needs a location, so the user is sent to the system location settings when neither
    // provider is enabled.
    if(!providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER))
    {
      new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
              .setTitle("No location provider")
              .setMessage("To continue, you must enable the location services")
              .setPositiveButton("Settings", (dialog, which) -> openLocationSettings(dialog, which))
              .setNegativeButton("Dismiss", null)
              .show();
      return;
    }

    if(!locatorStarted)
      startLocator();

    final Dialog dialog = new Dialog(this, R.style.WideDialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Not cancelable, so the dialog closes only through Agree or Disagree.
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.sign_alert);
    Button btnOk = dialog.findViewById(R.id.btnAgree);
    btnOk.setOnClickListener(view -> onAgreeClicked(dialog, view));
    Button btnCancel = dialog.findViewById(R.id.btnDisagree);
    btnCancel.setOnClickListener(view -> dialog.dismiss());
    dialog.show();
    // The transparent background is set after show, once the dialog window exists.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if(requestCode == 0)
    {
      // Empty arrays, as for an interrupted request, count as not granted.
      boolean hasAllPermissions = permissions.length != 0 && grantResults.length != 0;

      for(int grantResult : grantResults)
      {
        if(grantResult != PackageManager.PERMISSION_GRANTED)
        {
          hasAllPermissions = false;
          break;
        }
      }

      if(hasAllPermissions)
      {
        showSignAgreement();
      }
      else
      {
        final AlertDialog dlg = new AlertDialog.Builder(this)
          .setTitle("PSO Mobile")
          .setIcon(R.drawable.ic_launcher)
          .setMessage("In order to eSign, you must grant the location permission to this application")
          .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).create();

        dlg.show();
      }
    }
  }

  /**
   * The three provider callbacks are required by the listener interface and do nothing here.
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
  }

  @Override
  public void onProviderDisabled(String provider)
  {
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Called before the layout is set; without the permission it does nothing, and
    // showSignAgreement tries again later.
    startLocator();
    setContentView(R.layout.affidavits_screen);
    AppUtils.setupActionBar(getActionBar());
    pdfViewer = (PdfRendererView)findViewById(R.id.pdfViewer);
    findViewById(R.id.btnESign).setOnClickListener(view -> onESignClicked(view));
    findViewById(R.id.btnRequiresUpdates).setOnClickListener(view -> onUpdateClicked(view));
    showProgress("Retrieving list...");
    new AffidavitListRequest(this).execute(this, null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case android.R.id.home:
        leaveScreen();
        return true;
    }

    return false;
  }

  /**
   * Unregisters the receiver when one is set and stops the service either way.
   */
  private void stopLocator()
  {
    if(null != locatorReceiver)
    {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(locatorReceiver);
      locatorReceiver = null;
    }

    stopService(new Intent(getApplicationContext(), LocatorService.class));
  }

  @Override
  public void onDestroy()
  {
    // Stops location updates and closes the progress dialog before the activity goes away.
    stopLocator();
    hideProgress();
    super.onDestroy();
  }
}
