package com.solmetra.psomobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.PsoApplication;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ApiResult;
import com.solmetra.psomobile.data.CaseNote;
import com.solmetra.psomobile.data.FieldDefaults;
import com.solmetra.psomobile.data.OutboundMessage;
import com.solmetra.psomobile.data.ScheduleSlot;
import com.solmetra.psomobile.data.TimestampedRecord;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.server.AddNoteRequest;
import com.solmetra.psomobile.server.BooleanCallback;
import com.solmetra.psomobile.server.ConfirmMessageRequest;
import com.solmetra.psomobile.server.CountiesRequest;
import com.solmetra.psomobile.server.FieldDefaultsFetchRequest;
import com.solmetra.psomobile.server.FieldDefaultsSendRequest;
import com.solmetra.psomobile.server.GetAllJobIdsRequest;
import com.solmetra.psomobile.server.ItemsCallback;
import com.solmetra.psomobile.server.JobHistoryRequest;
import com.solmetra.psomobile.server.JobUpdatesRequest;
import com.solmetra.psomobile.server.JobsLoadedCallback;
import com.solmetra.psomobile.server.MarkActivatedRequest;
import com.solmetra.psomobile.server.MarkSentRequest;
import com.solmetra.psomobile.server.MessagesRequest;
import com.solmetra.psomobile.server.PhotoUploadRequest;
import com.solmetra.psomobile.server.SaveLicensesRequest;
import com.solmetra.psomobile.server.SaveServiceDetailsRequest;
import com.solmetra.psomobile.server.SelectedJobsCallback;
import com.solmetra.psomobile.server.SelectedJobsRequest;
import com.solmetra.psomobile.server.ServerLicenseTypesRequest;
import com.solmetra.psomobile.server.ServiceAttemptsRequest;
import com.solmetra.psomobile.server.ServiceNotesRequest;
import com.solmetra.psomobile.server.SimpleCallback;
import com.solmetra.psomobile.server.SubmitServiceDetailsRequest;
import com.solmetra.psomobile.server.UserLicensesRequest;
import com.solmetra.psomobile.server.WebServiceTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs a full sync of the local data with the web services.
 */
public class SyncManager
        implements JobsLoadedCallback,
        ItemsCallback,
        WebServiceTask.Listener,
        SelectedJobsCallback,
        ServiceNotesRequest.ServiceNotesCallback,
        SimpleCallback,
        BooleanCallback,
        ServiceAttemptsRequest.IdsCallback {

    private Context context;
    private AddressDatabase dataStore;
    /**
     * Static and guarded by stateLock, so only one sync runs across all instances.
     */
    private static boolean syncRunning = false;
    /**
     * Set by onStatus. finishSuccess then reports no success even though the chain reached its end.
     */
    private boolean hadFailure;
    /**
     * Set when this run has reported its outcome, so a later failure of the same run is not
     * reported again. Guarded by stateLock.
     */
    private boolean ended;
    private List<ApiResult> savedWorkHistory;
    private List<ApiResult> finishedWork;
    private List<TimestampedRecord> unreportedActivations;
    private List<OutboundMessage> unreportedMessages;
    private List<CaseNote> unsyncedNotes;
    private List<Integer> photoIds;
    private List<Integer> submittedAttemptIds;

    private void startWorker() {
        // The sync runs off the caller's thread, and each later step continues from a request
        // callback.
        new Thread(() -> runSync()).start();
    }

    private void checkConnectionAndSync() {
        // Any network is required. The WiFi-only setting also requires WiFi.
        if (!AppUtils.isNetworkConnected(context)) {
            failSync("No network");
            return;
        }
        if (SessionState.isSyncWifiOnly() && !AppUtils.isWifiConnected(context)) {
            failSync("No WiFi");
            return;
        }
        // Clears the failure state before the first request of this run.
        WebServiceTask.resetFailure();
        syncAttempts();
    }

    /**
     * Server jobs missing locally are fetched, and local jobs missing on the server are deleted
     * first. For example, server [1,2,3] and local [2,3,4] fetch 1 and delete 4. With nothing to
     * fetch, the sync goes straight to service notes.
     */
    private void syncJobIds(List<Integer> serverIds) {
        List<Integer> localIds = dataStore.getAllJobIds();

        // Add any missing jobs from server
        Set<Integer> missing = new HashSet<>(serverIds);
        missing.removeAll(localIds);

        // Delete any jobs not on server
        Set<Integer> deletedServerJobs = new HashSet<>(localIds);
        deletedServerJobs.removeAll(serverIds);
        for (Integer jobId : deletedServerJobs) {
            dataStore.deleteJob(jobId, true);
        }

        if (missing.isEmpty()) {
            syncServiceNotes();
        } else {
            new SelectedJobsRequest(missing, this).execute(context, this);
        }
    }

    public static boolean isRunning() {
        synchronized (stateLock) {
            return syncRunning;
        }
    }

    private void runSync() {
        // Per-run state is reset because an instance may be started again.
        hadFailure = false;
        if (submittedAttemptIds != null) {
            submittedAttemptIds.clear();
        }
        checkConnectionAndSync();
    }

    /**
     * Snapshot of pending local changes. Their sizes make up part of totalCount.
     */
    private void loadSyncLists() {
        unreportedActivations = dataStore.getUnreportedActivations();
        finishedWork = dataStore.getFinishedCompletedWork(false);
        savedWorkHistory = dataStore.getSavedWorkHistory();
        unsyncedNotes = dataStore.getUnsyncedNotes(false);
        unreportedMessages = dataStore.getUnreportedMessages();
        photoIds = dataStore.getPhotoIdsToSync();
    }

    /**
     * Clears the running flag before broadcasting, so a listener that starts a new sync on failure
     * is not refused by start(). Only the run's first outcome is reported.
     */
    private void failSync(String status) {
        synchronized (stateLock) {
            if (ended) {
                return;
            }
            ended = true;
            syncRunning = false;
        }
        Log.d("Sync", "Sync failed: " + status);
        SyncBroadcastReceiver.sendFailure(status);
    }

    /**
     * LAST_SYNC is written only when no webservice reported a failure during the run. Attempts
     * that have an online id are removed after that.
     */
    private void finishSuccess() {
        synchronized (stateLock) {
            if (hadFailure) {
                failSync("At least one webservice failed");
                return;
            }
            ended = true;
            syncRunning = false;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong("LAST_SYNC", new Date().getTime());
            editor.apply();
        }
        dataStore.deleteAttempts(submittedAttemptIds, false);
        Log.d("Sync", "Sync successful");
        SyncBroadcastReceiver.sendSuccess();
    }

    /**
     * Leftover rows are cleaned before attempts are read. With no pending attempts, the local ones
     * are used without a request.
     */
    private void syncAttempts() {
        dataStore.cleanLeftovers();

        List<ScheduleSlot> attempts = dataStore.getAttempts(true);
        if (attempts.isEmpty()) {
            onAttemptsReady(dataStore.getAttempts(false));
        } else {
            new ServiceAttemptsRequest(attempts, this).execute(context, this);
        }
    }

    private static final Object countLock = new Object();
    private static final Object stateLock = new Object();
    private static int completedCount;
    private static int totalCount;

    /**
     * These requests are all started without waiting on each other. The chain continues from
     * GetAllJobIdsRequest.
     */
    private void runWebservices() {
        if (0L == dataStore.countLicenseTypes()) {
            new ServerLicenseTypesRequest().execute(context, null);
        }

        FieldDefaults defaults = dataStore.getMailingInformation();
        if (null == defaults) {
            new FieldDefaultsFetchRequest().execute(context, null);
        } else if (defaults.needsUpload) {
            new FieldDefaultsSendRequest().execute(context, null);
        }

        if (dataStore.needsStatesUpdate()) {
            new CountiesRequest().execute(context, null);
        }

        // Job activation reports
        if (!unreportedActivations.isEmpty())
            new MarkActivatedRequest(unreportedActivations).execute(context, this);

        // Service notes
        for (CaseNote unsyncedNote : unsyncedNotes) {
            new AddNoteRequest(unsyncedNote).execute(context, this);
        }

        // Save jobs still in progress
        for (ApiResult history : savedWorkHistory) {
            new SaveServiceDetailsRequest(history).execute(context, this);
        }

        // Submit jobs marked complete
        for (ApiResult history : finishedWork) {
            new SubmitServiceDetailsRequest(history).execute(context, this);
        }

        // Photo uploads
        List<Integer> jobsToDownload = new ArrayList<>();
        // Photos are uploaded unless they go over WiFi only and there is none. A job id of -1 means the
        // photo has no job, so no history is fetched for it.
        if (!SessionState.uploadPhotosWifiOnly || AppUtils.isWifiConnected(context)) {
            for (Integer photoId : photoIds) {
                int jobId = dataStore.getPhotoJobId(photoId);
                if (-1 != jobId)
                    jobsToDownload.add(jobId);
                new PhotoUploadRequest(photoId).execute(context, this);
            }
        } else {
            // Held-back photos keep their attempts, so they go up at the next sync on WiFi.
            for (Integer photoId : photoIds)
                submittedAttemptIds.remove(Integer.valueOf((int) dataStore.getPhoto(photoId).attemptLocalDbId));
        }

        // Case history
        if (!jobsToDownload.isEmpty()) {
            new JobHistoryRequest(jobsToDownload, null).execute(context, null);
        }

        new GetAllJobIdsRequest(this).execute(context, this);
    }

    /**
     * Reports each unreported message, then requests messages. The chain continues in
     * onItemsLoaded.
     */
    private void syncMessages() {
        for (OutboundMessage message : unreportedMessages) {
            new ConfirmMessageRequest(message).execute(context, this);
        }

        new MessagesRequest(this).execute(context, this);
    }

    private void syncServiceNotes() {
        new ServiceNotesRequest(dataStore.getStatesInUse(), this).execute(context, null);
    }

    @Override
    public void onJobsSelected(List<Integer> filtered) {
        syncJobIds(filtered);
    }

    /**
     * Marks the run as failed and ends it straight away.
     */
    @Override
    public void onStatus(String status) {
        hadFailure = true;
        onError(status);
    }

    @Override
    public void onItemsLoaded(SparseArray<OutboundMessage> items) {
        for (int i = 0; i < items.size(); i++) {
            dataStore.saveMessage(items.valueAt(i));
        }

        int unread = dataStore.countUnreadMessages();
        PsoApplication.updateBadgeCount(unread);
        new SaveLicensesRequest(this).execute(context, this);
    }

    @Override
    public void onError(String status) {
        failSync(status);
    }

    @Override
    public void onComplete() {
        // The license request is not awaited; the sync is reported finished right after it starts.
        new UserLicensesRequest().execute(context, this);
        finishSuccess();
    }

    @Override
    public void onAttemptsReady(List<ScheduleSlot> attempts) {
        // Only attempts with an online id are kept. They are deleted when the sync succeeds.
        submittedAttemptIds = new ArrayList<>();
        for (ScheduleSlot attempt : attempts) {
            if (attempt.hasOnlineId()) {
                submittedAttemptIds.add(attempt.localId);
            }
        }

        // The counters are static and reset on every run. onRequestDone computes progress as
        // completedCount * 100 / totalCount, so 3 of 12 gives 25.
        completedCount = 0;
        totalCount = 0;
        loadSyncLists();
        totalCount += unreportedActivations.size();
        totalCount += finishedWork.size();
        totalCount += savedWorkHistory.size();
        totalCount += unsyncedNotes.size();
        totalCount += unreportedMessages.size();
        totalCount += photoIds.size();
        totalCount += 5;
        totalCount = totalCount + 2;

        // On WiFi, unless syncing after activation, job updates are fetched first, and onResult then
        // continues with runWebservices.
        if (AppUtils.isWifiConnected(context) && !SessionState.isSyncAfterActivating())
            new JobUpdatesRequest(this).execute(context, this);
        else
            runWebservices();
    }

    @Override
    public void onResult(boolean inProgress) {
        // The lists are reloaded only when inProgress is true. totalCount is not recomputed.
        if (inProgress) {
            loadSyncLists();
        }
        runWebservices();
    }

    @Override
    public void onDone() {
        // Unused notes are removed after service notes arrive and before messages are synced.
        dataStore.deleteUnusedServiceNotes();
        syncMessages();
    }

    // Counts a finished step and reports the progress percentage
    @Override
    public void onRequestDone() {
        // The lock makes the increment and the read one step across callback threads. Integer
        // division rounds down: 7 of 20 gives 35. A zero total sends nothing.
        synchronized (countLock) {
            int completed = ++completedCount;
            int total = totalCount;
            if (total != 0)
                SyncBroadcastReceiver.sendProgress(completed * 100 / total);
        }
    }

    /**
     * A second call while a sync is running returns silently. When the version check fails, a
     * failure is broadcast and the running flag stays false.
     */
    public void start(Context context) {
        synchronized (stateLock) {
            if (syncRunning) {
                return;
            }
            ended = false;
            // Save both the db and the context
            this.context = context.getApplicationContext();
            dataStore = AddressDatabase.getInstance(context);

            if (!AppUtils.checkSyncVersion(context)) {
                failSync("Not allowed");
                return;
            }
            syncRunning = true;
        }
        startWorker();
    }

    @Override
    public void onJobsLoaded() {
        // Reports are marked sent before service notes are synced.
        PsoApplication.sendReloadNotification();

        List<TimestampedRecord> unreportedJobs = dataStore.getUnreceivedReports();
        if (!unreportedJobs.isEmpty()) {
            new MarkSentRequest(unreportedJobs).execute(context, this);
        }

        syncServiceNotes();
    }
}
