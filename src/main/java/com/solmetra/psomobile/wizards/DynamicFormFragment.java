/*
 * Shows an editable form for one visit at one address and lets the user save it, submit it, clear
 * it, or apply it to other defendants. onCreateView reads the job and address ids from saved state
 * or from the arguments, and closes the activity if either record is missing. It then fills the
 * adapter from saved instance content, from stored work, or from defaults. When stored work exists
 * and syncing is allowed, the adapter is bound only after onResult answers. Save, submit and clear
 * do their database work on new threads and report back through Listener. performSync closes the
 * screen if the visit is no longer in the store.
 */
package com.solmetra.psomobile.wizards;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.solmetra.psomobile.AdditionalDefendantsScreen;
import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ApiResult;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.data.TimestampedRecord;
import com.solmetra.psomobile.data.Visit;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.server.BooleanCallback;
import com.solmetra.psomobile.server.MarkSentRequest;
import com.solmetra.psomobile.server.SingleJobUpdateRequest;
import com.solmetra.psomobile.server.WebServiceTask;
import com.solmetra.psomobile.sync.SyncBaseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the confirm-dialog callback, the scroll listener, the sync result
 * callback and the web service listener, so each of those paths calls straight back into this
 * fragment's fields.
 */
public class DynamicFormFragment extends SyncBaseFragment implements WizardHost, AppUtils.ConfirmCallback, AbsListView.OnScrollListener, BooleanCallback, WebServiceTask.Listener {

    private ExpandableListView actionList;

    /**
     * Reloaded by performSync; wizardItem is the visit found inside it by jobId, and onCreateView
     * finishes the activity when either is null.
     */
    private ServiceAddress address;
    private Visit wizardItem;

    /**
     * Read from AppPreferences in onCreateView and stamped on every ApiResult this fragment saves.
     */
    private int serverId;
    /**
     * jobId and addressId default to -1 when the bundle lacks them.
     */
    private int jobId;
    private int addressId;
    private boolean additionalDefendantsOpened;

    /**
     * Decides whether savePage writes to the service or the non-service work table.
     */
    private boolean serviceMode;

    /**
     * allDataMode and defResIds come only from an OK result of request 633. defResIds stays null
     * until then, so saves and submits cover just the main visit. allDataMode picks full or
     * partial JSON for those extra defendants.
     */
    private boolean allDataMode;
    private ArrayList<Integer> defResIds;

    /**
     * Non-null only while the sync dialog from onCreateView is up; dismissProgress resets it.
     */
    private ProgressDialog progressDialog;

    private com.solmetra.psomobile.dynamicgui.DynamicFormAdapter adapter;
    private AddressDatabase dataStore;

    private Listener listener;

    // Set by the first onResult, from Skip or from the sync, so the one that comes later is ignored.
    private final AtomicBoolean syncAnswered = new AtomicBoolean();

    /**
     * Request code 633 is the one onActivityResult reads to get the chosen defendants and mode.
     */
    private final View.OnClickListener applyToOtherListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            additionalDefendantsOpened = true;

            Intent intent = new Intent(getActivity(), AdditionalDefendantsScreen.class);
            intent.putExtra("ADDRESS_ID", addressId);
            intent.putExtra("JOB_ID", jobId);
            startActivityForResult(intent, 633);
            getActivity().overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
        }
    };

    /**
     * Validation runs first, so an invalid form shows no dialog. Accepting the dialog reaches
     * onAccepted, which runs the submit on a worker thread.
     */
    private final View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!adapter.validate(getContext())) {
                return;
            }

            if (wizardItem == null) {
                getActivity().finish();
                return;
            }

            AppUtils.showConfirmDialog(getActivity(), "Continue with Submit?", "This defendant cannot be altered on your mobile device after syncing", "SubmitWarningMsgId", DynamicFormFragment.this);
        }
    };

    private final View.OnClickListener saveListener = view -> DynamicFormFragment.this.onSaveClick(view);

    /**
     * The adapter is cleared at once on the UI thread. The stored rows are deleted afterwards on a
     * worker thread, which then asks the listener to refresh.
     */
    private final View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adapter.clear();
            deleteWorkAsync();
        }
    };

    /**
     * Finishing is skipped when isAdded() is false.
     */
    private void finishOnDismiss(DialogInterface dialog) {
        if (!isAdded()) return;

        getActivity().finish();
    }

    /**
     * Re-reads the address because the stored copy may have changed since it was loaded. If the
     * address or this visit is gone, or the address field was already null, the removal dialog is
     * shown.
     */
    @Override
    public void performSync() {
        if (!isAdded()) return;

        if (address != null) {
            address = dataStore.getAddress(address.id);

            if (address != null && address.findVisitById(jobId) != null)
                return;
        }

        // Posting through runOnUiThread builds the dialog on the UI thread whatever thread
        // performSync runs on.
        getActivity().runOnUiThread(this::showAddressRemovedDialog);
    }

    @Override
    public void onRejected() {
    }

    @Override
    public void onAccepted() {
        submitPagesAsync();
    }

    /**
     * These keys match the ones onCreateView reads. Because savedInstanceState is preferred over
     * the arguments, a recreated fragment restores the form from SAVED_CONTENT and skips both the
     * store and the sync.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("SAVED_CONTENT", getSavedContent());
        outState.putInt("JOB_ID", jobId);
        outState.putInt("ADDR_ID", addressId);
        outState.putBoolean("SERVICE_MODE", serviceMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Package-level entry into the same background delete-and-refresh path as the Clear button.
     */
    void discardWork() {
        deleteWorkAsync();
    }

    /**
     * Handler for the Skip button. Calling onResult(false) binds the stored work without waiting
     * for the sync; the sync's own later answer is then dropped by syncAnswered.
     */
    private void skipSync(DialogInterface dialog, int which) {
        dismissProgress();
        onResult(false);
    }

    /**
     * Runs on a thread started by onCreateView; its answer arrives in onResult.
     */
    private void syncInBackground() {
        new SingleJobUpdateRequest(wizardItem.jobId, this).execute(getContext(), this);
    }

    /**
     * Builds a fresh adapter rather than reloading the old one, so no entries from the empty
     * startup adapter remain. It sets the list adapter, so callers post it to the UI thread.
     */
    private void bindPage(final ApiResult result) {
        adapter = new com.solmetra.psomobile.dynamicgui.DynamicFormAdapter(this);
        adapter.load(result.json);
        actionList.setAdapter(adapter);
    }

    /**
     * Runs on a worker thread. The main visit is saved as completed work with full JSON, each
     * extra defendant through savePage with allDataMode, and then onSubmitted is called.
     * setListener must have been called beforehand.
     */
    private void submitPages() {
        saveCompletedPage(wizardItem);

        if (defResIds != null) {
            for (Integer defResId : defResIds) {
                final Visit job = dataStore.getDefendantByJobId(defResId);
                savePage(job, allDataMode);
            }
        }

        listener.onSubmitted();
    }

    /**
     * Runs on a worker thread. It resets the completed flag in memory and in the store, removes
     * saved work from both tables and the visit's attempt, and then posts the refresh.
     */
    private void deleteWorkAndRefresh() {
        if (wizardItem.isCompleted) {
            wizardItem.isCompleted = false;
            dataStore.markJobUncompleted(wizardItem.jobId);
        }
        dataStore.deleteSavedServiceWork(wizardItem.jobId);
        dataStore.deleteSavedNonServiceWork(wizardItem.jobId);
        dataStore.clearAttemptForJob(wizardItem.jobId);

        getActivity().runOnUiThread(DynamicFormFragment.this::refreshForm);
    }

    /**
     * Finishing is tied to dismissal rather than to the OK button, so any way of closing the
     * dialog leaves the screen.
     */
    private void showAddressRemovedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setMessage("Current address was removed by auto sync. You will be taken back to work page.")
                .setPositiveButton("OK", null).create();
        dialog.setOnDismissListener(this::finishOnDismiss);
        dialog.show();
    }

    /**
     * getAndSet returns the previous value, so only the first caller sees false and continues. For
     * example, Skip runs onResult(false) first, and the sync's later onResult(true) returns here.
     * The flag is never reset for this fragment instance.
     */
    @Override
    public void onResult(boolean success) {
        if (syncAnswered.getAndSet(true)) return;

        // The visit is marked sent whether or not the sync succeeded, and before the isAdded()
        // check.
        final List<TimestampedRecord> completedIds = new ArrayList<TimestampedRecord>(1);
        final TimestampedRecord completedId = new TimestampedRecord();
        completedId.jobId = wizardItem.jobId;
        completedId.date = new Date();
        completedIds.add(completedId);
        new MarkSentRequest(completedIds).execute(getContext(), null);

        if (!isAdded()) return;

        // Stored work is read again at this point, after the sync ran or was skipped. The service
        // table is tried before the non-service one.
        ApiResult result = dataStore.getSavedServiceWork(wizardItem);

        if (result == null)
            result = dataStore.getSavedNonServiceWork(wizardItem);

        // If neither table holds work, the empty adapter set in onCreateView stays bound.
        if (result != null) {
            final ApiResult finalResult = result;
            getActivity().runOnUiThread(() -> DynamicFormFragment.this.bindPage(finalResult));
        }

        dismissProgress();
    }

    /**
     * Shared by onAccepted and onSkipped, so both start the same submit on a new thread.
     */
    private void submitPagesAsync() {
        new Thread(DynamicFormFragment.this::submitPages).start();
    }

    private void deleteWorkAsync() {
        new Thread(DynamicFormFragment.this::deleteWorkAndRefresh).start();
    }

    /**
     * Writes the current adapter entries under the given visit. The JSON is full when allDataMode
     * is true and partial otherwise, and completeSave records which one was written. The table follows
     * this fragment's mode, and every save is also added to the work history.
     */
    private void savePage(Visit wizardItem, boolean allDataMode) {
        ApiResult result = new ApiResult();
        result.jobId = wizardItem.jobId;
        result.attemptId = -2;
        result.statusId = wizardItem.statusId;
        result.serverId = serverId;
        // The main visit reaches here only from saveAllPages with allDataMode true, so only extra
        // defendants can get the partial JSON.
        result.json = allDataMode ? adapter.toJson(wizardItem.defendantName) : adapter.toPartialJson();
        result.completeSave = allDataMode;

        if (isServiceMode()) {
            dataStore.saveServiceWork(result, true);
        } else {
            dataStore.saveNonServiceWork(result, true);
        }

        dataStore.saveWorkHistory(result);

        // Any save of a completed visit clears its completed flag both in memory and in the store.
        if (wizardItem.isCompleted) {
            wizardItem.isCompleted = false;
            dataStore.markJobUncompleted(wizardItem.jobId);
        }
    }

    /**
     * Always writes full JSON with completeSave true, and only to the completed-work store; unlike
     * savePage, it adds no work-history entry.
     */
    private void saveCompletedPage(Visit wizardItem) {
        final ApiResult result = new ApiResult();
        result.jobId = wizardItem.jobId;
        result.attemptId = -2;
        result.statusId = wizardItem.statusId;
        result.serverId = serverId;
        result.completeSave = true;
        result.json = adapter.toJson(wizardItem.defendantName);

        dataStore.saveCompletedWork(result);
    }

    /**
     * No network means no sync. Without WiFi-only sync it is always allowed; otherwise
     * AppUtils decides.
     */
    private boolean canSync() {
        if (!AppUtils.isNetworkConnected(getContext())) return false;

        if (!SessionState.isSyncWifiOnly())
            return true;

        return AppUtils.isSyncAllowed((getContext()));
    }

    /**
     * Can be called repeatedly: after the first call the field is null, and later calls do
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any status message closes the sync dialog.
     */
    @Override
    public void onStatus(String message) {
        dismissProgress();
    }

    @Override
    public void onSkipped() {
        submitPagesAsync();
    }

    /**
     * Returns the hosting activity, which is null while the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public Visit getJob() {
        return wizardItem;
    }

    @Override
    public boolean isServiceMode() {
        return serviceMode;
    }

    @Override
    public ExpandableListView getActionList() {
        return actionList;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onRequestDone() {

    }

    /**
     * Only RESULT_OK results are handled, and super is always called. Code 600 appends each speech
     * result to the adapter in order. Code 633 replaces the defendant selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 600:
                    ArrayList<String> results =
                            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (null != results)

                        for (String result : results) {
                            adapter.addSpeechResult(result);
                        }
                    break;
                case 633:
                    // When no data comes back, the earlier allDataMode and defResIds are kept.
                    if (null != data) {
                        allDataMode = data.getBooleanExtra("DEF_MODE_ALL_DATA", false);
                        defResIds = data.getIntegerArrayListExtra("DEF_RES");
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSaveClick(View v) {
        new Thread(DynamicFormFragment.this::saveAllPages).start();
    }

    /**
     * Runs on a worker thread, so onSaved is called off the UI thread. The main visit is always
     * saved with full JSON, and the extra defendants follow allDataMode.
     */
    public void saveAllPages() {
        savePage(wizardItem, true);

        if (defResIds != null) {
            for (Integer defResId : defResIds) {
                final Visit defendant =
                        dataStore.getDefendantByJobId(defResId);
                savePage(defendant, allDataMode);
            }
        }

        listener.onSaved();
    }

    private void refreshForm() {
        listener.onRefresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dynamicformfragment, container, false);

        dataStore = AddressDatabase.getInstance(getActivity());

        final Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

        if (args != null) {
            jobId = args.getInt("JOB_ID", -1);
            addressId = args.getInt("ADDR_ID", -1);
            serviceMode = args.getBoolean("SERVICE_MODE");
            args.getBoolean("SSE_ID");
            args.getBoolean("SNSE_ID");
        }

        address = dataStore.getAddress(addressId);

        // Returning early leaves the buttons unwired and actionList and adapter null.
        if (address == null) {
            getActivity().finish();
            return view;
        }

        AppPreferences p = new AppPreferences(getActivity());
        serverId = p.getServerId();

        wizardItem = address.findVisitById(jobId);

        if (wizardItem == null) {
            getActivity().finish();
            return view;
        }

        view.findViewById(R.id.btnSave).setOnClickListener(saveListener);
        view.findViewById(R.id.btnSubmit).setOnClickListener(submitListener);
        view.findViewById(R.id.btnClear).setOnClickListener(clearListener);
        view.findViewById(R.id.btnApplyToOther).setOnClickListener(applyToOtherListener);

        actionList = view.findViewById(R.id.lvWizardActions);
        actionList.setOnScrollListener(this);
        adapter = new com.solmetra.psomobile.dynamicgui.DynamicFormAdapter(this);
        // Stays true only while no content has been found, and in that case defaults are loaded
        // after the adapter is bound.
        boolean refresh = true;

        if (args != null) {
            final String savedContent = args.getString("SAVED_CONTENT");

            // Any non-null saved content turns refresh off, even when the JSON fails to parse. In
            // that case the form stays empty and defaults are not loaded.
            if (savedContent != null) {
                refresh = false;
                try {
                    final JSONObject jsonContent = new JSONObject(savedContent);
                    adapter.load(jsonContent);
                } catch (JSONException ignored) {
                }
            }
        }

        if (refresh) {
            ApiResult result = dataStore.getSavedServiceWork(wizardItem);

            if (result == null)
                result = dataStore.getSavedNonServiceWork(wizardItem);

            // When syncing is possible, the adapter is left empty here and bindPage fills it from
            // onResult. Otherwise the stored JSON is loaded directly.
            if (result != null) {
                if (canSync()) {
                    progressDialog = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    progressDialog.setMessage("Sync in progress...");
                    progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Skip", DynamicFormFragment.this::skipSync);
                    progressDialog.setIndeterminate(true);
                    // Non-cancelable, so only Skip or the sync's answer closes the dialog.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(DynamicFormFragment.this::syncInBackground).start();
                } else {
                    adapter.load(result.json);
                }
                refresh = false;
            }
        }

        actionList.setAdapter(adapter);

        if (refresh) {
            adapter.loadDefaults();
        }

        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(wizardItem.defendantName);
        }

        return view;
    }

    /**
     * When a touch scroll starts, the focused row loses focus.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            final View focused = actionList.getFocusedChild();
            if (null != focused) {
                focused.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * onSubmitted and onSaved are called from worker threads, and onRefresh on the UI thread.
     */
    interface Listener {
        void onSubmitted();

        void onSaved();

        void onRefresh();
    }

    /**
     * Returns an empty string when no visit is loaded; otherwise the form as full JSON.
     */
    public String getSavedContent() {
        if (wizardItem == null)
            return "";

        final JSONObject content = adapter.toJson(wizardItem.defendantName);
        return content.toString();
    }
}
