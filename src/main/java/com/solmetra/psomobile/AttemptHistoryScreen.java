/*
 * Shows the attempt history of one address's jobs in an expandable list with every group expanded.
 * onCreate takes the address id from saved state or the intent, then shows local history at once
 * or, when none is stored and history is not fetched at login, syncs it. A sync runs loadHistory
 * on a new thread. An address with jobAddressId -1 first requests job history, and onJobsLoaded
 * then continues with syncHistoryIfNeeded, which requests the address history. onResult rebuilds
 * the adapter and displays it on the UI thread, syncCancelled stops the chain at its next step,
 * and the error callbacks only hide the progress dialog.
 */
package com.solmetra.psomobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.data.Visit;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.server.JobAddressHistoryRequest;
import com.solmetra.psomobile.server.JobHistoryRequest;
import com.solmetra.psomobile.server.JobsLoadedCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AttemptHistoryScreen extends Activity implements JobHistoryRequest.Listener, JobsLoadedCallback
{
  /**
   * -1 means unknown; onCreate finishes when both saved state and the intent give -1.
   */
  private int addressId;
  private AddressDatabase database;
  private AppPreferences preferences;
  private ProgressDialog progressDialog;
  /**
   * Cleared in onDestroy; displayHistory and onResult return when it is empty, so callbacks
   * arriving after destroy change nothing.
   */
  private WeakReference<AttemptHistoryScreen> activityRef;
  private boolean syncCancelled;

  /**
   * Request callbacks and loadHistory can run off the main thread, and dismissing a dialog must
   * happen on it.
   */
  private void hideProgressSafely()
  {
    if(Looper.getMainLooper().equals(Looper.myLooper()))
      dismissProgress();
    else
      runOnUiThread(() -> dismissProgress());
  }

  @Override
  public void onRequestError(String message)
  {
    hideProgressSafely();
  }

  @Override
  public void onError(String statusMessage)
  {
    hideProgressSafely();
  }

  /**
   * Gathers the jobId of every defendant at the address and asks the job database for their
   * attempts. Returns null for a null address.
   */
  private JSONArray collectAttemptHistory(final ServiceAddress address)
  {
    JSONArray array = null;
    final AddressDatabase ldb = preferences.getJobDatabase();

    if(null != address)
    {
      final ArrayList<Integer> ids = new ArrayList<>(address.defendants.size());

      for(Visit defendant : address.defendants)
        ids.add(defendant.jobId);

      array = ldb.getAttemptsHistory(ids);
    }

    return array;
  }

  private void displayHistory(final ServiceAddress address, final AttemptHistoryAdapter adapter)
  {
    final AttemptHistoryScreen thiz = activityRef.get();

    if(null == thiz)
      return;

    final TextView title = (TextView)findViewById(R.id.tvAddress);
    title.setText(address.getHtmlAddress());
    final ExpandableListView attemptList = (ExpandableListView)findViewById(R.id.lvAttemptHistory);
    hideProgressSafely();
    attemptList.setAdapter(adapter);

    // Expands every group so all attempts are visible without tapping.
    for(int i = 0, count = adapter.getGroupCount(); i < count; i++)
      attemptList.expandGroup(i);
  }

  @Override
  public void onResult(boolean locked)
  {
    final AttemptHistoryScreen thiz = activityRef.get();

    if(null == thiz)
      return;

    // A result that arrives after Cancel is dropped, so the progress dialog stays closed and
    // nothing is redrawn.
    if(syncCancelled)
      return;

    showHistory();
  }

  @Override
  public void onJobsLoaded()
  {
    syncHistoryIfNeeded();
  }

  /**
   * Runs on the background thread from startHistorySync. A missing address only hides the progress
   * dialog.
   */
  private void loadHistory()
  {
    final ServiceAddress address = database.getAddress(addressId);

    if(null == address)
    {
      hideProgressSafely();
      return;
    }

    // A jobAddressId of -1 on the address loads its jobs first. onJobsLoaded then continues with the
    // address history request.
    if(-1 == address.jobAddressId)
    {
      final List<Integer> ids = database.getJobIdsForAddress(addressId);
      new JobHistoryRequest(ids, this).execute(this, null);
    }
    else
    {
      syncHistoryIfNeeded();
    }
  }

  /**
   * True only when the local history is non-null and has at least one entry.
   */
  private boolean dataExists()
  {
    final ServiceAddress address = database.getAddress(addressId);
    final JSONArray history = collectAttemptHistory(address);

    if(null != history)
    {
      final int count = history.length();

      if(0 != count)
        return true;
    }

    return false;
  }

  private void showHistory()
  {
    final ServiceAddress address = database.getAddress(addressId);
    // The adapter is built on the calling thread, which can be a background thread; only attaching
    // it to the list runs on the UI thread.
    final AttemptHistoryAdapter adapter = new AttemptHistoryAdapter(this, collectAttemptHistory(address));
    runOnUiThread(() -> displayHistory(address, adapter));
  }

  private void onCancelSync(DialogInterface dialog, int id)
  {
    syncCancelled = true;
    hideProgressSafely();
  }

  private void onProgressDismissed(DialogInterface dialog)
  {
    progressDialog = null;
  }

  private void startHistorySync()
  {
    // Reset so that a Cancel from an earlier sync does not stop this one.
    syncCancelled = false;
    progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
    progressDialog.setMessage("Getting history...");
    progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", (dialog, id) -> onCancelSync(dialog, id));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setOnDismissListener(dialog -> onProgressDismissed(dialog));
    progressDialog.show();
    // Database reads and request setup run on a separate thread so the progress dialog stays
    // responsive.
    final Thread historyLoader = new Thread(() -> loadHistory());
    historyLoader.start();
  }

  private void dismissProgress()
  {
    if(null != progressDialog && progressDialog.isShowing())
    {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  private void syncHistoryIfNeeded()
  {
    if(syncCancelled)
    {
      hideProgressSafely();
      return;
    }

    // Uses the application context, which outlives this activity while the request runs.
    new JobAddressHistoryRequest(addressId, this).execute(getApplicationContext(), null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.attempthistory_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case android.R.id.home:
        finish();
        return true;
      case R.id.btnSync:
        startHistorySync();
        return true;
    }

    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activityRef = new WeakReference<>(this);
    preferences = new AppPreferences(this);
    database = preferences.getJobDatabase();
    addressId = -1;

    if(null != savedInstanceState)
      addressId = savedInstanceState.getInt("ADDRESS_ID", -1);

    // Saved state wins; the intent is read only when saved state gave no id.
    if(-1 == addressId)
      addressId = getIntent().getIntExtra("ADDRESS_ID", -1);

    if(-1 == addressId)
    {
      Toast.makeText(this, "Internal error", Toast.LENGTH_SHORT).show();
      FirebaseCrashlytics.getInstance().log("AH: Internal error, address ID was lost");
      finish();
      return;
    }

    setContentView(R.layout.attempthistory);
    AppUtils.setupActionBar(getActionBar());

    // Unless history is fetched at login, only local history is shown and no sync starts.
    if(!SessionState.historyAtLogin)
    {
      // Syncs only when nothing is stored locally; otherwise the stored history shows without a
      // network request.
      if(dataExists())
      {
        showHistory();
      }
      else
      {
        startHistorySync();
      }
    }
    else
    {
      showHistory();
    }
  }

  @Override
  protected void onDestroy()
  {
    hideProgressSafely();
    activityRef.clear();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saved so a recreated activity reads the id here before falling back to the intent.
    outState.putInt("ADDRESS_ID", addressId);
    super.onSaveInstanceState(outState);
  }
}
