/*
 * Runs the app's home screen: it shows work counts, notifications, a greeting and storage
 * warnings, and it starts the barcode-scan and e-signature PIN flows. Counts are read from the job
 * database on a background thread and then applied to the views through runOnUiThread. A scan goes
 * through several steps in order: requestScan checks how recent the last sync is, offerSync may
 * start a sync, and performSync then opens the scan-mode dialog. After that comes a camera
 * permission request, then startScanner, then handleScannedCase for each result, and finally
 * onActivityResult, which opens the work list on the scanned address. The navigation buttons set a
 * static WorkScreen filter and then switch MainScreen to item 2.
 */
package com.solmetra.psomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solmetra.datamatrixscanner.ScanResult;
import com.solmetra.datamatrixscanner.ScanResultReceiver;
import com.solmetra.datamatrixscanner.ScannerActivityImplementation;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.server.SaveCallback;
import com.solmetra.psomobile.server.ValidatePinRequest;
import com.solmetra.psomobile.preferences.CreateNewPin;
import com.solmetra.psomobile.sync.SyncBaseFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The confirm-dialog answers arrive in onAccepted, onRejected and onSkipped. PIN validation
 * results arrive in onPinAccepted and onPinRefused after ValidatePinRequest is given this
 * fragment.
 */
public class HomeFragment extends SyncBaseFragment implements AppUtils.BarcodeCallback, AppUtils.ConfirmCallback, SaveCallback {
	
    /**
     * syncPending is set in onAccepted and cleared in performSync, which then opens the scan mode
     * dialog.
     */
    private boolean syncPending, // Set when a sync was started before scanning
            multipleScans;        // A flag that is set when in the multiple scan mode
    /**
     * A value of -1 means no address is waiting. It is set only by rememberScannedCase in
     * single-scan mode, and it is consumed and reset in onActivityResult.
     */
    private static int pendingAddressId = -1;
    /**
     * Each scan resets this to "". It keeps the "not in database" text only in single-scan mode,
     * because scheduleScanReset clears it again when multipleScans is set. onActivityResult shows
     * it if it is non-empty and then nulls it.
     */
    private static String pendingMessage;
    /**
     * The "Verifying ..." spinner shown while a PIN is checked; showVerifying creates it and
     * hideProgress dismisses and clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Both dialogs are kept in fields so that dismissDialogs can close them in onPause.
     */
    private AlertDialog scanModeDialog, esignDialog;
    private AppPreferences repository;
    private View rootView;
    private ListView notificationList;
    /**
     * This field is non-null from startScanner until onActivityResult. Writes and the timer
     * thread's read are guarded by synchronized on this fragment.
     */
    private ScanTask scanTask;
    // Count buttons on the Home Screen
    private Button defendantsButton, allWorkButton, corporateButton, savedAttemptsButton;

    /**
     * The defendants and all-work tiles both open the unfiltered list through showAllWork.
     */
    private final View.OnClickListener defendantsClickListener = v -> onDefendantsClick(v);
    private void onDefendantsClick(View v) {
        showAllWork();
    }
    private final View.OnClickListener allWorkClickListener = v -> onAllWorkClick(v);
    private void onAllWorkClick(View v) {
        showAllWork();
    }
    private final View.OnClickListener corporateClickListener = v -> onCorporateComboClick(v);
    private void onCorporateComboClick(View v) {
        showCorporateWork();
    }
    private final View.OnClickListener scanClickListener = v -> onScanClick(v);
    private void onScanClick(View v) {
        requestScan();
    }

    /**
     * Registered while the scanner activity is open. Every scan result it receives is passed to
     * handleScannedCase, and manual-scan events are ignored.
     */
    private class ScanTask extends ScanResultReceiver {
        public ScanTask(Context context) {
            super(context);
        }
        @Override
        protected void onScanResult(Context context, ScanResult result) {
            handleScannedCase(context, result);
        }
        @Override
        protected void onManualScan() {

        }
    }

    private void onSavedAttemptsClick(View v) {
        showOpenAttempts();
    }

    private void onSignAffidavitsClick(View v) {
        showPinDialog();
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean inRange(int value, int min, int max) {
        return min <= value && value <= max;
    }
    /**
     * For hours 0–23: 0 to 11 gives Morning, 12 to 18 gives Afternoon, and 19 to 23 gives Evening.
     * For example, hour 18 yields "Afternoon" and hour 19 yields "Evening".
     */
    private static String dayPeriod(int hour) {
        if (inRange(hour, 0, 11)) return "Morning";
        else if (inRange(hour, 12, 18)) return "Afternoon";
        return "Evening";
    }

    /**
     * Runs on the worker thread started by refreshCountsAsync, so database reads and the StatFs call
     * stay off the UI thread.
     */
    private void refreshCountsFromDb() {
        // The counts run first, then the storage check. The storage check posts
        // showLowStorageWarning, which also refreshes the greeting.
        refreshCounts();
        checkStorage();
    }

    void showExpedites() {
        // WorkScreen reads the static filter when item 2 is shown, so the filter must be set
        // before selectItem.
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_EXPEDITES;
        ((MainScreen) getActivity()).selectItem(2);
    }

    void showNewWork() {
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_NEW;
        ((MainScreen) getActivity()).selectItem(2);
    }

    void showOpenAttempts() {
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_OPEN_ATTEMPTS;
        ((MainScreen) getActivity()).selectItem(2);
    }

    /**
     * This switches to item 1 and leaves WorkScreen.filterType unchanged.
     */
    void showMessages() {
        ((MainScreen) getActivity()).selectItem(1);
    }

    void showAllWork() {
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_ALL;
        ((MainScreen) getActivity()).selectItem(2);
    }

    void showCorporateWork() {
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_CORPORATE;
        ((MainScreen) getActivity()).selectItem(2);
    }

    /**
     * The receiver is registered before the scanner activity is launched, so it is already
     * listening when the first result is broadcast.
     */
    private void startScanner() {
        Activity activity = getActivity();
        if (activity == null) return;
        // register a receiver for the scanner's results
        synchronized (this) {
            // The lock is shared with the timer task in scheduleScanReset and with
            // onActivityResult, both of which also use scanTask.
            scanTask = new ScanTask(getActivity());
            scanTask.register();
        }
        Intent intent = new Intent(activity, ScannerActivityImplementation.class);
        // onActivityResult checks for this same request code to tear down the receiver.
        startActivityForResult(intent, 321); // arbitrary ID
        MainScreen.slideAnimation = true;
        activity.overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }

    private void showErrorDialog(String msg) {
        // A null or empty message falls back to a generic text.
        if (msg == null || msg.isEmpty()) msg = "Unknown error";
        new AlertDialog.Builder(getContext())
                .setTitle("PSO Mobile")
                .setIcon(R.drawable.ic_launcher)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    // Reads the counts from the database and shows them on the UI thread
    private void refreshCounts() {
        // This runs on a worker thread, so the fragment may already be detached. The second null
        // check on the activity covers a detach that happens during the database reads.
        if (!isAdded()) return;
        AddressDatabase db = repository.getJobDatabase();
        int newCount = db.countNewAddresses();
        int activeCount = db.countActiveAddresses();
        int corporateCount = db.countCorporateAddresses();
        int expeditesCount = db.countExpeditedAddresses();
        int defendantsCount = db.countActiveDefendants();
        int messagesCount = db.countUnreadMessages();
        int draftCount = db.countUnfinishedAttempts();
        Activity activity = getActivity();
        if (activity == null) return;
        // The counts are captured as final ints; showCounts changes views, so it must run on the
        // UI thread.
        activity.runOnUiThread(() -> showCounts(defendantsCount, activeCount, corporateCount,
                draftCount, expeditesCount, newCount, messagesCount));
    }

    // Activates the case matching a scanned barcode
    private void handleScannedCase(Context context, ScanResult result) {
        AddressDatabase db = repository.getJobDatabase();
        // Activation is tried first by the scanned status id. Only if that returns null does it
        // fall back to the address, defendant and case ids. If both return null, the case is
        // treated as not found.
        AddressDatabase.ActivationResult ar = db.activateDefendantsByStatus(result.statusId, null);
        if (ar == null) ar = db.activateDefendant(result.addressId, result.defendantId, result.caseId);
        pendingMessage = "";
        if (ar != null) {
            // In single-scan mode any non-null result records the address. In multiple-scan mode,
            // a result with activated false shows "Activated!" through rememberScannedCase, and a
            // result with activated true shows "already activated". Every branch ends in
            // scheduleScanReset.
            if (!ar.activated || !multipleScans) {
                rememberScannedCase(context, result.addressId, result.defendantId);
                scheduleScanReset();
            } else {
                AppUtils.showToast(context, "Defendant/Address already activated");
                scheduleScanReset();
            }
        } else {
            pendingMessage = "Case not in database, please sync";
            AppUtils.showToast(context, "Case not in database, please sync");
            scheduleScanReset();
        }
    }

    /**
     * In multiple-scan mode the scanner is told to continue after a 2000 ms pause, which leaves
     * time for the toast. In single-scan mode it is told to shut down at once, which leads to
     * onActivityResult.
     */
    private void scheduleScanReset() {
        if (multipleScans) {
            pendingMessage = "";
            // A new Timer is created for each scan.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (HomeFragment.this) {
                        // By the time the timer fires, onActivityResult may already have nulled
                        // scanTask, so nothing is sent.
                        if (scanTask != null) {
                            scanTask.sendContinue();
                        }
                    }
                    // A one-shot timer: its thread ends with this run.
                    timer.cancel();
                }
            }, 2000);
        } else {
            if (scanTask != null) {
                scanTask.sendShutdown();
            }
        }
    }

    private void offerSync() {
        // The answer comes back through onAccepted, onRejected or onSkipped; the last two go
        // straight to the scan-mode dialog.
        AppUtils.showConfirmDialog(getActivity(),
                "Would you like to sync before?", null, "OfferSyncMsgId", this);
    }

    /**
     * The references are nulled so that a later maybeOfferEsign does not see an old dialog as
     * still open.
     */
    private void dismissDialogs() {
        if (scanModeDialog != null) {
            if (scanModeDialog.isShowing()) scanModeDialog.dismiss();
            scanModeDialog = null;
        }
        if (esignDialog != null) {
            if (esignDialog.isShowing()) esignDialog.dismiss();
            esignDialog = null;
        }
    }

    @Override
    public void onAccepted() {
        // markSyncConfirmed makes startSync skip its own "Continue with sync?" prompt. The scan
        // mode dialog follows in performSync.
        syncPending = true;
        SyncHelper.markSyncConfirmed();
        // Completion arrives later in performSync, which checks syncPending.
        SyncHelper.startSync(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (321 == requestCode) {
            // Unregistering and nulling under the lock means a pending timer task sees null and
            // sends nothing.
            synchronized (this) {
                if (scanTask != null) {
                    scanTask.unregister();
                    scanTask = null;
                }
            }
            // Only a "Case not in database" text from single-scan mode survives to this point.
            if (pendingMessage != null && !pendingMessage.isEmpty()) {
                AppUtils.showLongToast(getActivity(), pendingMessage);
                pendingMessage = null;
            }
            // Only single-scan mode sets pendingAddressId; the WorkScreen opens on that address with
            // no filter.
            if (-1 != pendingAddressId) {
                // The address is handed to WorkScreen once, and the field is reset so a later
                // result does not reopen it.
                WorkScreen.pendingAddressId = pendingAddressId;
                pendingAddressId = -1;
                WorkScreen.filterType = AddressDatabase.FilterType.FILTER_ALL;
                MainScreen.slideAnimation = true;
                ((MainScreen) getActivity()).selectItem(2);
            }
        }
        // The call is passed on to the base class for every request code, including 321.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBarcodeRead(int code) {
    }

    private void onCancelScanClick(View v) {
        if (scanModeDialog.isShowing()) scanModeDialog.dismiss();
    }

    /**
     * multipleScans must be set before the scanner starts, because handleScannedCase reads it for
     * every result.
     */
    private void onSingleScanClick(View v) {
        multipleScans = false;
        if (scanModeDialog.isShowing()) scanModeDialog.dismiss();
        // The scanner itself starts only from onRequestPermissionsResult.
        requestCameraPermission();
    }

    private void onMultipleScansClick(View v) {
        multipleScans = true;
        if (scanModeDialog.isShowing()) scanModeDialog.dismiss();
        requestCameraPermission();
    }

    private void rememberScannedCase(Context context, int addressId, int defId) {
        if (!multipleScans) {
            // addressId from the scan is stored here and consumed in onActivityResult.
            pendingAddressId = addressId;
            }
        else
            {
            // In multiple-scan mode the scanner stays open, so a toast is the only feedback.
            AppUtils.showToast(context, "Activated!");
            }
    }

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.homescreen_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Create the view
        rootView = inflater.inflate(R.layout.homescreen, container, false);
        // repository must exist before onResume, because refreshCounts, maybeOfferEsign and the
        // e-signature check below all read it.
        repository = new AppPreferences(getActivity());

        // Without this call onCreateOptionsMenu is not invoked and the logout and sync items do
        // not appear.
        setHasOptionsMenu(true);

        notificationList =
                rootView.findViewById(R.id.lvNotifications);

        // Bind the click listener to the scan button
        Button scanButton = rootView.findViewById(R.id.btnBarcodeScanner);
        scanButton.setOnClickListener(scanClickListener);

        corporateButton = rootView.findViewById(R.id.btnCorporateWork);
        View corporateCombo = rootView.findViewById(R.id.btnCorporateWorkCombo);
        corporateCombo.setOnClickListener(corporateClickListener);
        // On Android 8.0 and above let the corporate label size its text automatically
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            TextView corpText = rootView.findViewById(R.id.txtCorporate);
            if (corpText != null) {
                // The text size scales between 1 and 17 dip in steps of 1.
                corpText.setAutoSizeTextTypeUniformWithConfiguration(
                        1, 17, 1, TypedValue.COMPLEX_UNIT_DIP);
            }
        }
        allWorkButton = rootView.findViewById(R.id.btnAllWork);
        View allCombo = rootView.findViewById(R.id.btnAllWorkCombo);
        allCombo.setOnClickListener(allWorkClickListener);
        defendantsButton = rootView.findViewById(R.id.btnDefendants);
        View defsCombo = rootView.findViewById(R.id.defendantsCombo);
        defsCombo.setOnClickListener(defendantsClickListener);
        savedAttemptsButton = rootView.findViewById(R.id.btnSavedAttempts);
        savedAttemptsButton.setOnClickListener(this::onSavedAttemptsClick);

        // The sign-affidavits button appears only when e-signature is set up on the server;
        // otherwise it keeps its layout visibility.
        if (repository.isESignatureOnServer()) {
            Button esig = rootView.findViewById(R.id.btnSignAffidavits);
            esig.setOnClickListener(this::onSignAffidavitsClick);
            esig.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        // Open dialogs and the PIN spinner are closed so none of them outlive the pause.
        dismissDialogs();
        hideProgressAsync();
        super.onPause();
    }

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.btnLogout:
				SyncHelper.confirmLogout(getActivity());
				return true;
			case R.id.btnSync:
				// A menu sync does not set syncPending, so it does not lead to the scan-mode
				// dialog.
				SyncHelper.startSync(getActivity());
				return true;
            default:
                return false;
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        // Request code 0 matches requestCameraPermission. A denial or an empty result array does
        // nothing.
        if (requestCode == 0 &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    @Override
    public void performSync() {
        // The counts are refreshed after every sync, not only the ones started before a scan.
        refreshCounts();
        // syncPending is set only by onAccepted, so only a sync accepted from offerSync continues
        // on to scanning.
        if (syncPending) {
            syncPending = false;
            // Show the scan mode dialog once the sync that preceded scanning is done
            if (isAdded()) {
                // The dialog is posted through runOnUiThread because showScanModeDialog creates
                // views.
                getActivity().runOnUiThread(() -> showScanModeDialog());
            }
        }
    }

    @Override
    public void onPinRefused(String errMsg) {
        // The spinner is hidden before the error is shown, and an empty message becomes "Incorrect
        // PIN".
        hideProgressAsync();
        if (errMsg == null || errMsg.isEmpty()) errMsg = "Incorrect PIN";
        showErrorAsync(errMsg);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCountsAsync();
        // The counts load in the background while the e-signature offer is checked here on the UI
        // thread.
        maybeOfferEsign();
    }

    @Override
    public void onPinAccepted() {
        hideProgressAsync();
        // A PIN that passes opens the affidavits screen with the same slide transition used for
        // the scanner.
        startActivity(new Intent(getActivity(), AffidavitsActivity.class));
        getActivity().overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }
    @Override
    public void onRejected() {
        // Declining the offered sync still lets the user scan.
        showScanModeDialog();
    }

    @Override
    public void onSkipped() {
        showScanModeDialog();
    }

    /**
     * The second parameter receives activeCount from refreshCounts and is shown on the all-work
     * button. For example, savedAttemptsCount 3 gives "Saved Attempts (3)", and 0 hides the
     * button.
     */
    private void showCounts(int defendantsCount, int deliveriesCount, int corporateCount,
                            int savedAttemptsCount, int expeditesCount, int newCount,
                            int messagesCount) {
        defendantsButton.setText(Integer.toString(defendantsCount));
        allWorkButton.setText(Integer.toString(deliveriesCount));
        corporateButton.setText(Integer.toString(corporateCount));
        if (savedAttemptsCount > 0) {
            savedAttemptsButton.setText(
                    String.format(Locale.US, "Saved Attempts (%d)", savedAttemptsCount));
            savedAttemptsButton.setVisibility(View.VISIBLE);
            // Only the size bits of screenLayout are kept. LARGE and XLARGE both count as a
            // tablet.
            int size = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean tabletLayout = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            // On a phone with e-signature on the server, having saved attempts hides the
            // notification list and returns before any notifications are built.
            if (tabletLayout || !repository.isESignatureOnServer()) {
                notificationList.setVisibility(View.VISIBLE);
            } else {
                notificationList.setVisibility(View.GONE);
                return;
            }
        } else {
            savedAttemptsButton.setVisibility(View.GONE);
        }
        // Notifications are added in this order: expedites, new addresses, messages. A count of 1
        // uses the singular sentence, so an expedite count of 1 gives "There is one Expedite…" and
        // a count of 4 gives "There are 4 Expedites…".
        List<NotificationItem> list = new Vector<>();
        if (expeditesCount > 0) {
            String s = (expeditesCount > 1)
                    ? String.format(Locale.US, "There are %d Expedites available to serve", expeditesCount)
                    : "There is one Expedite available to serve";
            list.add(new NotificationItem(s, NotificationItem.NotificationType.NT_EXPEDITE));
        }
        if (newCount > 0) {
            String s = (newCount > 1)
                    ? String.format(Locale.US, "There are %d new addresses ready for service", newCount)
                    : "There is one new address ready for service";
            list.add(new NotificationItem(s, NotificationItem.NotificationType.NT_NEWADDRESS));
        }
        if (messagesCount > 0) {
            if (messagesCount > 1) {
                String s = String.format(Locale.US, "You have %d unread messages", messagesCount);
                list.add(new NotificationItem(s, NotificationItem.NotificationType.NT_MESSAGE));
            } else {
                list.add(new NotificationItem("You have one unread message",
                        NotificationItem.NotificationType.NT_MESSAGE));
            }
        }
        // The adapter is set only while the fragment is attached, because this code runs from a
        // posted runnable.
        if (!isAdded()) return;
        notificationList.setAdapter(new NotificationAdapter(this, list));
    }

    private void onEsignLater(DialogInterface dialog, int which) {
        dismissDialogs();
    }

    private void startPinSetup(DialogInterface dialog, int which) {
        startActivity(new Intent(getActivity(), CreateNewPin.class));
    }


    /**
     * Each call starts a new thread, and nothing stops it if the fragment goes away.
     */
    private void refreshCountsAsync() {
        new Thread(() -> refreshCountsFromDb()).start();
    }

    private void hideProgressAsync() {
        ((Activity) getContext()).runOnUiThread(() -> hideProgress());
    }

    private void showErrorAsync(String msg) {
        ((Activity) getContext()).runOnUiThread(() -> showErrorDialog(msg));
    }

    private void showLowStorageWarning(long freeSpace, Activity activity) {
        updateGreeting();
        // The thresholds are 104,857,600 bytes (100 MiB) and 524,288,000 bytes (500 MiB). Below
        // the first, an info dialog is shown; from the first up to the second, a dismissable
        // dialog keyed "FreeSpaceMsgId" is shown; otherwise nothing is shown.
        if (freeSpace < 1024 * 1024 * 100) {
            String s = String.format(Locale.US, "There is less than %dmb of available storage on your device.",
                    100);
            AppUtils.showInfoDialog(activity, "Warning!", s);
        } else if (freeSpace < 1024 * 1024 * 500) {
            String s = String.format(Locale.US, "There is less than %dmb of available storage on your device.",
                    500);
            AppUtils.showDismissableDialog(activity, "Warning!", s,
                    "FreeSpaceMsgId");
        }
    }

    private void checkStorage() {
        // Measure the free space and show any warning on the UI thread
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            StatFs stats = new StatFs(activity.getFilesDir().getAbsolutePath());
            // Free bytes are the block size times the free block count. For example, 4096 × 50,000
            // = 204,800,000 bytes, which falls between the thresholds and gives the 500 MB
            // warning.
            long freeSpace = stats.getBlockSizeLong() * stats.getFreeBlocksLong();
            activity.runOnUiThread(() -> showLowStorageWarning(freeSpace, activity));
        }
    }

    private void maybeOfferEsign() {
        // The offer is made at most once. It is skipped if it was already asked, if e-signature is
        // already on the server, or if e-signature is not enabled.
        if (repository.isESignatureAsked() ||
                repository.isESignatureOnServer() || !repository.isESignatureEnabled()) {
            return;
        }
        // The flag is stored before the dialog is shown, so answering "No" or leaving the screen
        // still counts as asked.
        repository.setESignatureAsked(true);
        if ((esignDialog != null) && esignDialog.isShowing()) return;
        esignDialog = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_HOLO_LIGHT)
                .setMessage("You have been enabled for eSignature. Set this up now?")
                .setNegativeButton("No", (dialog, id) -> onEsignLater(dialog, id))
                .setPositiveButton("Yes", (dialog, id) -> startPinSetup(dialog, id))
                .setCancelable(false)
                .show();
    }

    /**
     * For example, at hour 14 with a stored first name "aBC", this shows "Good Afternoon," and
     * "Abc!" ("!" is appended before re-casing). An empty first name leaves the username view
     * unchanged.
     */
    private void updateGreeting() {
        TextView greeting = rootView.findViewById(R.id.tvGreeting),
                username = rootView.findViewById(R.id.tvUsername);
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String s = "Good " + dayPeriod(calendar.get(java.util.Calendar.HOUR_OF_DAY)) + ",";
        greeting.setText(s);
        s = repository.getFirstName();
        if (!s.isEmpty()) {
            s += "!";
            s = s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1).toLowerCase(Locale.US);
            username.setText(s);
        }
    }

    private void hideProgress() {
        if ((progressDialog != null) && progressDialog.isShowing()) progressDialog.dismiss();
        // This can be called when no dialog was ever shown.
        progressDialog = null;
    }

    private void dismissVerifyDialog(DialogInterface dialog, int which) {
        // The Cancel button only removes the spinner.
        hideProgress();
    }

    /**
     * A new dialog is built on each call, replacing the one held in scanModeDialog. Its three
     * buttons close it from their own handlers.
     */
    private void showScanModeDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        View view = activity.getLayoutInflater().inflate(R.layout.selectscanmode, null);
        view.findViewById(R.id.btnSingleScan).setOnClickListener(this::onSingleScanClick);
        view.findViewById(R.id.btnMultipleScans).setOnClickListener(this::onMultipleScansClick);
        view.findViewById(R.id.btnCancel).setOnClickListener(this::onCancelScanClick);
        scanModeDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(view)
                .create();
        scanModeDialog.setCanceledOnTouchOutside(true);
        scanModeDialog.show();
    }

    private void showVerifying() {
        progressDialog = new ProgressDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Verifying ...");
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", (dialog, which) -> dismissVerifyDialog(dialog, which));
        progressDialog.setIndeterminate(true);
        // The dialog is not cancelable, so only the Cancel button or hideProgress can close it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void onPinEntered(InputMethodManager mgr, EditText editText, DialogInterface dialog, int which) {
        // The keyboard is hidden before the spinner appears over it.
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        showVerifying();
        String pin = editText.getText().toString();
        // The PIN is stored before validation; the result arrives in onPinAccepted or onPinRefused.
        repository.setPin(pin);
        // The result is handled by onPinAccepted or onPinRefused, both of which hide the spinner.
        new ValidatePinRequest(pin, this).execute(getContext(), null);
    }

    // Show a popup dialog asking for PIN number
    private void showPinDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("PIN");
        alert.setMessage("Please enter your PIN");

        final EditText editText = new EditText(getActivity());

        editText.requestFocus();
        editText.setFocusableInTouchMode(true);
        InputFilter[] FilterArray = new InputFilter[1];
        // Input is limited to 4 characters of masked numeric input.
        FilterArray[0] = new InputFilter.LengthFilter(4);
        editText.setFilters(FilterArray);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.setView(editText);
        final InputMethodManager mgr = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        alert.setPositiveButton("OK", (dialog, which) -> onPinEntered(mgr, editText, dialog, which));

        alert.setNegativeButton("Cancel", (dialog, whichButton) ->
            // Canceled.
            mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0)
        );

        AlertDialog pinEntryDialog = alert.create();
        Window window = pinEntryDialog.getWindow();
        // The keyboard opens together with the dialog, so the user can type the PIN at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        pinEntryDialog.show();
    }

    private void requestCameraPermission() {
        if(!isAdded()) return;
        // The permission is requested on every scan, and the result arrives in
        // onRequestPermissionsResult with request code 0.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
    }
    private void requestScan() {
        Date now = new Date();
        Date last = AppUtils.getLastSyncDate(getActivity());
        if (last != null) {
            // The difference is converted from milliseconds to hours. A sync 45 minutes ago gives
            // 0.75, which opens the scan-mode dialog. A sync 90 minutes ago gives 1.5, and a
            // missing sync date also leads to the sync offer.
            double diff = (now.getTime() - last.getTime()) / (1000.0 * 60 * 60);
            if (diff <= 1.0) {
                showScanModeDialog();
            } else {
                offerSync();
            }
        } else {
            offerSync();
        }
    }
}
