package com.solmetra.psomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioButton;

import com.solmetra.datamatrixscanner.ScanResult;
import com.solmetra.datamatrixscanner.ScanResultReceiver;
import com.solmetra.datamatrixscanner.ScannerActivityImplementation;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.data.Visit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick extra defendants at the same address to include with the current job, by
 * tapping or by scanning a barcode.
 */
public class AdditionalDefendantsScreen extends Activity implements AppUtils.BarcodeCallback
{
  /**
   * Static so a result caught by ScanTask while the scanner is in front still exists if this
   * activity instance is recreated before onActivityResult runs.
   */
  private static ScanResult pendingScanResult;

  private List<DefendantItem> defendantItems;
  private DefendantAdapter defendantAdapter;
  private AddressDatabase database;
  private ScanTask scanTask;

  private Animation shakeAnimation;
  private int addressId;
  private int jobId;
  /**
   * Rows from this index on were appended from a database lookup, not listed from the address.
   */
  private int listedCount;

  private final View.OnClickListener scanClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // The receiver is registered before the scanner starts so no result broadcast is missed. It
      // is unregistered in onActivityResult.
      // A receiver left by an earlier tap is replaced, not left registered.
      if(null != scanTask)
        scanTask.unregister();

      scanTask = new ScanTask(AdditionalDefendantsScreen.this);
      scanTask.register();
      final Intent intent = new Intent(AdditionalDefendantsScreen.this, ScannerActivityImplementation.class);
      // Request code 321 must match the check in onActivityResult.
      startActivityForResult(intent, 321);
      MainScreen.slideAnimation = true;
      overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }
  };

  private final View.OnClickListener doneClickListener = new View.OnClickListener()
  {
    private void dismissAndFinish(DialogInterface dialog, int which)
    {
      dialog.dismiss();
      AdditionalDefendantsScreen.this.finish();
    }

    @Override
    public void onClick(View v)
    {
      // Holds the jobId of every selected row, in list order.
      final ArrayList<Integer> results = new ArrayList<>();
      int count = defendantAdapter.getCount();
      DefendantItem item;

      for(int i = 0; i < count; i++)
      {
        item = (DefendantItem)defendantAdapter.getItem(i);

        if(item.selected)
          results.add(item.defendant.jobId);
      }

      // With nothing selected the user may still leave. setResult is never called on that path, so
      // the caller gets the default RESULT_CANCELED.
      if(results.isEmpty())
      {
        new AlertDialog.Builder(AdditionalDefendantsScreen.this, AlertDialog.THEME_HOLO_LIGHT)
            .setTitle("No defendants selected. Continue?").setPositiveButton("Yes", (dialog, which) -> dismissAndFinish(dialog, which)).setNegativeButton("No", null).show();
        return;
      }

      final RadioButton allSelected = findViewById(R.id.idrAllDetails);
      final RadioButton dateSelected = findViewById(R.id.idrDateOnly);

      // A detail mode must be chosen. Without one, the radio group shakes and the screen stays
      // open.
      if(allSelected.isChecked() || dateSelected.isChecked())
      {
        final Intent intent = new Intent();
        intent.putIntegerArrayListExtra("DEF_RES", results);
        // True means "all details" and false means "date only". Only these two states reach this
        // point.
        intent.putExtra("DEF_MODE_ALL_DATA", allSelected.isChecked());
        setResult(RESULT_OK, intent);
        AdditionalDefendantsScreen.this.finish();
      }
      else
      {
        AdditionalDefendantsScreen.this.findViewById(R.id.radioGroup).startAnimation(shakeAnimation);
      }
    }
  };

  protected class ScanTask extends ScanResultReceiver
  {
    public ScanTask(Context context)
    {
      super(context);
    }

    /**
     * Opens manual barcode entry. The typed value comes back through onBarcodeRead.
     */
    private void showManualEntry()
    {
      AppUtils.showBarcodeInput(AdditionalDefendantsScreen.this, AdditionalDefendantsScreen.this);
    }
    @Override
    protected void onScanResult(Context context, ScanResult scanResult)
    {
      // Only stores the result. It is applied in onActivityResult after the scanner activity has
      // closed.
      pendingScanResult = scanResult;
      scanTask.sendShutdown();
    }

    @Override
    protected void onManualScan()
    {
      scanTask.sendShutdown();
      // Posted to the UI thread because it shows a dialog.
      runOnUiThread(() -> showManualEntry());
    }
  }

  /**
   * A visit with isCompleted set counts as already completed: it shows a toast and is never selected.
   */
  private boolean isCompleted(final Visit defendant)
  {
    if(defendant.isCompleted)
      AppUtils.showToast(this, "Defendant already completed");

    return defendant.isCompleted;
  }

  /**
   * Tries, in order: a listed row whose statusId equals the scanned one; a listed row matching the (addressId,
   * defendantId, caseId) triple; the database by statusId; the database by the triple. The first hit
   * ends the search even if that defendant is completed.
   */
  private void handleScanResult(final ScanResult scanResult)
  {
    Visit defendant;

    for(DefendantItem item : defendantItems)
    {
      defendant = item.defendant;

      if(defendant.statusId == scanResult.statusId)
      {
        if(!isCompleted(defendant))
        {
          item.selected = true;
          defendantAdapter.notifyDataSetChanged();
        }

        return;
      }
    }

    // The scanned addressId must be this screen's address; defendantId and caseId must match the row.
    for(DefendantItem item : defendantItems)
      if(scanResult.addressId == addressId && scanResult.defendantId == item.defendant.defendantId && scanResult.caseId == item.defendant.caseId)
      {
        if(!isCompleted(item.defendant))
        {
          item.selected = true;
          defendantAdapter.notifyDataSetChanged();
        }

        return;
      }

    defendant = database.getDefendantByStatus(scanResult.statusId);

    if(null == defendant)
      defendant = database.getDefendant(scanResult.addressId, scanResult.defendantId, scanResult.caseId);

    if(null != defendant)
    {
      if(!isCompleted(defendant))
      {
        // Database hits are appended as new, preselected rows.
        final DefendantItem item = new DefendantItem(defendant);
        item.selected = true;
        defendantItems.add(item);
        defendantAdapter.notifyDataSetChanged();
      }

      return;
    }

    AppUtils.showLongToast(this, "Defendant not found");
  }

  /**
   * Same lookup as handleScanResult, but for a manually typed value, which only matches by
   * status id.
   */
  private void selectDefendantById(final int statusId)
  {
    for(DefendantItem item : defendantItems)
      if(item.defendant.statusId == statusId)
      {
        if(!isCompleted(item.defendant))
        {
          item.selected = true;
          defendantAdapter.notifyDataSetChanged();
        }

        return;
      }

    Visit defendant = database.getDefendantByStatus(statusId);

    if(null == defendant)
    {
      AppUtils.showToast(this, "Defendant not found");
      return;
    }

    if(isCompleted(defendant))
      return;

    final DefendantItem item = new DefendantItem(defendant);
    item.selected = true;
    defendantItems.add(item);
    defendantAdapter.notifyDataSetChanged();
  }

  @Override
  public void onBarcodeRead(int statusId)
  {
    selectDefendantById(statusId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(321 == requestCode)
    {
      if(null != scanTask)
        scanTask.unregister();

      scanTask = null;

      // Cleared after handling so a later return from the scanner does not apply the same result
      // twice.
      if(pendingScanResult != null)
      {
        handleScanResult(pendingScanResult);
        pendingScanResult = null;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.additionaldefendantscreen);
    AppUtils.setupActionBar(getActionBar());
    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_animation);
    findViewById(R.id.btnDone).setOnClickListener(doneClickListener);
    findViewById(R.id.btnScan).setOnClickListener(scanClickListener);

    // Saved state wins over the intent extras so a recreated screen keeps its address and job.
    if(null != savedInstanceState)
    {
      addressId = savedInstanceState.getInt("ADDR", 0);
      jobId = savedInstanceState.getInt("JOB", 0);
    }
    else
    {
      addressId = getIntent().getIntExtra("ADDRESS_ID", 0);
      jobId = getIntent().getIntExtra("JOB_ID", 0);
    }

    database = AddressDatabase.getInstance(this);
    final ServiceAddress address = database.getAddress(addressId);

    // An unknown address leaves nothing to list, so the screen closes at once.
    if(null == address)
    {
      finish();
      return;
    }

    defendantItems = new ArrayList<>();

    // Lists the other visits at the address that are activated and have no completed work, leaving out the
    // current job.
    for(Visit defendant : address.defendants)
      if(defendant.jobId != jobId && !defendant.hasCompletedWork && defendant.isActivated)
        defendantItems.add(new DefendantItem(defendant));

    listedCount = defendantItems.size();

    // Selection is restored by position ("SEL_0", "SEL_1", ...), so it relies on this filter
    // rebuilding the list in the same order, followed by the rows that lookups had appended.
    if(null != savedInstanceState)
    {
      final ArrayList<Visit> appended = savedInstanceState.getParcelableArrayList("ADDED");

      if(null != appended)
        for(Visit defendant : appended)
          defendantItems.add(new DefendantItem(defendant));

      int no = 0;

      for(DefendantItem item : defendantItems)
        item.selected = savedInstanceState.getBoolean(String.format(Locale.US, "%s_%d", "SEL", no++), false);
    }

    defendantAdapter = new DefendantAdapter(this, defendantItems);
    final ListView defendantList = findViewById(R.id.lvDefendants);
    defendantList.setAdapter(defendantAdapter);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case android.R.id.home:
        finish();
        return true;
    }

    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    outState.putInt("ADDR", addressId);
    outState.putInt("JOB", jobId);
    final ArrayList<Visit> appended = new ArrayList<>();

    for(DefendantItem item : defendantItems.subList(listedCount, defendantItems.size()))
      appended.add(item.defendant);

    outState.putParcelableArrayList("ADDED", appended);
    int no = 0;

    // Keys are written by list index to match the restore loop in onCreate.
    for(DefendantItem item : defendantItems)
      outState.putBoolean(String.format(Locale.US, "%s_%d", "SEL",no++), item.selected);

    super.onSaveInstanceState(outState);
  }

  static class DefendantItem
  {
    final Visit defendant;
    boolean selected = false;

    DefendantItem(final Visit defendant)
    {
      this.defendant = defendant;
    }
  }
}
