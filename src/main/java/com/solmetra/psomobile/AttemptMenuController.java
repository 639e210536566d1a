/*
 * Runs the address action menu and one visit attempt's workflow. selectAttempt looks up the open
 * attempt on a background thread, then posts the open-attempt menu or the plain action menu to the
 * UI thread. Their buttons lead to confirmation dialogs, the service-type picker, photo capture or
 * host navigation through AttemptMenuHost. selectedId, attemptId and canComplete are shared by all
 * of these steps, with -1 meaning no address or no attempt. saveState and restoreState carry the
 * two ids across a Bundle under matching keys.
 */
package com.solmetra.psomobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ScheduleSlot;
import com.solmetra.psomobile.settings.AppPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages the address action menu dialogs: new attempt, open attempt,
 * service-type picker, and the completion flow.
 */
class AttemptMenuController {
    /**
     * Callbacks into the owning screen; getActivity is read once, in the constructor.
     */
    public interface AttemptMenuHost {
        Activity getActivity();
        /**
         * The positions this class passes are -1, 0, 1, 2 and 3; serviceIds is null except for 2
         * and 3, which receive the attempt's job ids.
         */
        void navigateTo(int position, ArrayList<Integer> serviceIds);
        void showAttemptHistory(int addressId);
        void onAttemptFinished();
        void capturePhotos();
    }

    private final AttemptMenuHost callbacks;
    private final Activity activity;
    private final AddressDatabase store;
    private final AppPreferences tracker;

    /**
     * actionDialog holds whichever menu is shown; both showActionMenu and showOpenAttemptMenu
     * assign it, so dismissDialogs closes either one.
     */
    private AlertDialog actionDialog;
    private AlertDialog confirmDialog;
    private AlertDialog serviceDialog;

    /**
     * selectedId is the chosen address and attemptId is the local id of its attempt; -1 means
     * none, and saveAttempt does nothing while selectedId is -1.
     */
    private int selectedId = -1;
    private int attemptId = -1;
    /**
     * Decides whether the service-type dialog shows its Complete button; saveAttempt and
     * resumeAttempt set it before that dialog is posted.
     */
    private boolean canComplete;

    AttemptMenuController(AttemptMenuHost callbacks) {
        this.callbacks = callbacks;
        this.activity = callbacks.getActivity();
        this.store = AddressDatabase.getInstance(activity);
        this.tracker = new AppPreferences(activity);
    }

    /**
     * The lookup runs off the UI thread; loadAttempt then posts the matching menu back to it.
     */
    void selectAttempt(int addressId) {
        this.selectedId = addressId;
        new Thread(this::loadAttempt).start();
    }

    void setSelectedId(int addressId) {
        this.selectedId = addressId;
    }

    /**
     * Save photo/job data captured since the last attempt step.
     */
    void saveAttempt(boolean manual) {
        // With no address selected there is nothing to save.
        if (-1 == selectedId) {
            return;
        }
        if (!tracker.hasAttemptJobs()) {
            AppUtils.showLongToast(activity, "Attempt saved");
            return;
        }

        // Jobs tracked since the last step are moved onto attemptId, and having any makes the
        // attempt completable; for example, jobs [7, 9] set canComplete to true, while an empty
        // list sets it to false.
        List<Integer> ids = tracker.getAttemptJobs();
        if (ids.size() > 0) {
            canComplete = true;
            saveAttemptPhotos(ids);
        } else {
            canComplete = false;
        }

        if (manual) {
            // manual save: just confirm, don't continue the work flow.
            AppUtils.showLongToast(activity, "Attempt saved");
            return;
        }
        // The flow continues only when the last work was not saved: it completes at once if
        // isAttemptComplete agrees, otherwise it reopens the service-type picker without the
        // add-photos button.
        if (!tracker.isLastWorkSaved()) {
            if (isAttemptComplete()) {
                completeAttempt();
            } else {
                postServiceDialog(false);
            }
        }
    }

    void startAttemptAt(final Date startTime) {
        new Thread(() -> beginAttempt(startTime)).start();
    }

    /**
     * Each dialog is dismissed only if still showing and is then nulled, so calling this twice or
     * with no dialogs open does nothing.
     */
    synchronized void dismissDialogs() {
        if (null != actionDialog) {
            if (actionDialog.isShowing()) {
                actionDialog.dismiss();
            }
            actionDialog = null;
        }
        if (null != confirmDialog) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
        if (null != serviceDialog) {
            if (serviceDialog.isShowing()) {
                serviceDialog.dismiss();
            }
            serviceDialog = null;
        }
        if (null != actionDialog) {
            if (actionDialog.isShowing()) {
                actionDialog.dismiss();
            }
            actionDialog = null;
        }
    }

    void restoreState(Bundle savedInstanceState) {
        // Both ids fall back to -1 when the key is absent; the keys must match those in saveState.
        selectedId = savedInstanceState.getInt("ATK_1", -1);
        attemptId = savedInstanceState.getInt("ATK_2", -1);
    }

    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("ATK_1", selectedId);
        savedInstanceState.putInt("ATK_2", attemptId);
    }

    /**
     * Unlike selectAttempt, the lookup runs on the calling thread, and when no attempt is open
     * this starts a fresh one through resetAttemptState instead of showing the action menu.
     */
    void selectAttemptFromValue(Integer addressId) {
        selectedId = addressId;
        ScheduleSlot attempt = store.getOpenAttemptForAddress(addressId);
        if (null != attempt) {
            attemptId = attempt.localId;
            tracker.setAttemptDate(attempt.attemptedOn);
            postOpenAttemptMenu();
        } else {
            resetAttemptState();
        }
    }

    // ---------------- background work ----------------

    private void loadAttempt() {
        // Records the open attempt's id and date before showing its menu, so the handlers behind
        // that menu act on this attempt.
        ScheduleSlot attempt = store.getOpenAttemptForAddress(selectedId);
        if (null != attempt) {
            attemptId = attempt.localId;
            tracker.setAttemptDate(attempt.attemptedOn);
            postOpenAttemptMenu();
        } else {
            postActionMenu();
        }
    }

    private void beginAttempt(final Date startTime) {
        recordStartDate(startTime);
    }

    private void completeAttemptInBackground() {
        // onAttemptFinished is invoked on this background thread, not the UI thread.
        store.closeAttempt(attemptId);
        callbacks.onAttemptFinished();
    }

    private void deleteAttemptInBackground(int id) {
        // An id of -1 is passed on as -2, the same value resetAttemptState uses; attemptId is
        // cleared afterwards.
        store.resetAttempt(true, -1 == id ? -2 : id);
        attemptId = -1;
        callbacks.onAttemptFinished();
    }

    private void saveAttemptPhotos(final List<Integer> ids) {
        // Runs on the thread of its caller, saveAttempt.
        store.replaceTemporaryAttemptId(attemptId, ids);
        if (tracker.isLastWorkSaved()) {
            AppUtils.showLongToast(activity, "Attempt saved");
        }
    }

    // ---------------- main-thread posting ----------------

    private void postActionMenu() {
        // Checked on the posting thread; once the activity is finishing, no dialog is queued.
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(this::showActionMenu);
    }

    private void postOpenAttemptMenu() {
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(this::showOpenAttemptMenu);
    }

    private void postServiceDialog(final boolean showAddMorePhotos) {
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showServiceTypeDialog(showAddMorePhotos));
    }

    // ---------------- helpers ----------------

    private boolean isAttemptComplete() {
        // A one-element array lets the worker thread hand back its result; join blocks the caller
        // until both store checks finish. The attempt counts as complete only if its completed
        // work is complete AND it has an unsynced note.
        final boolean[] result = new boolean[1];
        Thread check = new Thread(() -> {
            boolean isComplete;
            isComplete = store.isCompletedWorkComplete(attemptId, selectedId);
            isComplete &= store.hasUnsyncedNote(attemptId);
            result[0] = isComplete;
        });
        check.start();
        try {
            // If the wait is interrupted, result[0] may still be false, which is returned as-is.
            check.join();
        } catch (InterruptedException ignored) {
        }
        return result[0];
    }

    private void recordStartDate(Date startTime) {
        // A new attempt is inserted only when none is loaded; an already-loaded attempt keeps its
        // id and stored date.
        if (-1 == attemptId) {
            tracker.setAttemptDate(startTime);
            attemptId = store.insertAttempt(startTime);
        }
        // Runs for new and existing attempts alike, with a null job list, before the service-type
        // picker appears.
        store.replaceTemporaryAttemptId(attemptId, null);
        postServiceDialog(false);
    }

    // ---------------- dialogs ----------------

    private void showActionMenu() {
        View view =
                ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.address_action_menu, null);
        // Assigned to actionDialog so dismissDialogs can close it from any handler.
        actionDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();

        view.findViewById(R.id.btnActivate).setOnClickListener(this::onActivateClick);
        view.findViewById(R.id.btnAddAttempt).setOnClickListener(this::onAddAttemptClick);
        view.findViewById(R.id.btnAttemptHistory).setOnClickListener(this::onAttemptHistoryClick);
        view.findViewById(R.id.btnCancel).setOnClickListener(this::onMenuCancelClick);

        actionDialog.setView(view);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.show();
    }

    private void showOpenAttemptMenu() {
        actionDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        View content =
                ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.address_action_menu_open_attempt, null);

        content.findViewById(R.id.btnResumeAttempt).setOnClickListener(this::onResumeAttemptClick);
        content.findViewById(R.id.btnAddAttempt).setOnClickListener(this::confirmAddAttempt);
        content.findViewById(R.id.btnCancelAttempt).setOnClickListener(this::confirmCancelAttempt);
        content.findViewById(R.id.btnClose).setOnClickListener(this::onCloseClick);

        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.setView(content);
        actionDialog.show();
    }

    /**
     * Stored in serviceDialog so the handlers below can close it through dismissDialogs.
     */
    private void showServiceTypeDialog(boolean showAddMorePhotos) {
        serviceDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        View view =
                ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.selectservicetype, null);

        Button btnAddMore = ((Button) view.findViewById(R.id.btnAddMorePhotos));
        // The add-more-photos button is wired only when shown; resumeAttempt passes true, the
        // other callers false.
        if (showAddMorePhotos) {
            btnAddMore.setOnClickListener(this::onAddMorePhotosClick);
            btnAddMore.setVisibility(View.VISIBLE);
        } else {
            btnAddMore.setVisibility(View.GONE);
        }

        ((Button) view.findViewById(R.id.btnServiceNonService)).setOnClickListener(this::onServiceNonServiceClick);
        view.findViewById(R.id.btnAddAttemptNotes).setOnClickListener(this::onAddNotesClick);
        view.findViewById(R.id.btnSaveAttempt).setOnClickListener(this::onSaveAttemptClick);

        View btnComplete = view.findViewById(R.id.btnCompleteAttempt);
        // canComplete must already reflect the attempt when this runs, because the choice is fixed
        // at build time.
        if (canComplete) {
            btnComplete.setVisibility(View.VISIBLE);
            btnComplete.setOnClickListener(this::onCompleteAttemptClick);
        } else {
            btnComplete.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btnCancel).setOnClickListener(this::confirmCancelFromService);

        serviceDialog.setView(view);
        serviceDialog.show();
    }

    // ---------------- action-menu handlers ----------------

    private void onActivateClick(View v) {
        // Position -1 with no ids is handed to the host.
        dismissDialogs();
        callbacks.navigateTo(-1, null);
    }

    private void onAddAttemptClick(View v) {
        dismissDialogs();
        // Starts a new attempt: clears state and asks the host for photos.
        resetAttemptState();
    }

    private void onAttemptHistoryClick(View v) {
        dismissDialogs();
        callbacks.showAttemptHistory(selectedId);
    }

    private void onMenuCancelClick(View v) {
        dismissDialogs();
    }

    // ---------------- open-attempt handlers ----------------

    private void resumeAttempt() {
        // Tracked jobs are cleared first, so a later saveAttempt only sees photos taken after
        // resuming.
        tracker.clearAttemptJobs();
        // Saved service work takes precedence over saved non-service work; only when neither
        // exists does the picker open, with Complete shown if the attempt has an unsynced note or
        // completed work.
        if (store.hasSavedServiceWork(attemptId)) {
            callbacks.navigateTo(0, null);
        } else if (store.hasSavedNonServiceWork(attemptId)) {
            callbacks.navigateTo(1, null);
        } else {
            canComplete = false;
            if (store.hasUnsyncedNote(attemptId)) {
                canComplete = true;
            } else if (store.hasCompletedWork(attemptId)) {
                canComplete = true;
            }
            postServiceDialog(true);
        }
    }

    private void onResumeAttemptClick(View v) {
        dismissDialogs();
        resumeAttempt();
    }

    // ---------------- confirmation and service-type dialog handlers ----------------

    private void confirmAddAttempt(View v) {
        CharSequence title = "Are you sure?";
        CharSequence message = "Any previous Attempt Details and Photos will be lost";
        CharSequence yes = "Yes";
        CharSequence no = "No";
        // This confirmation is not stored in a field, so dismissDialogs does not close it; its own
        // buttons dismiss it.
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(no, (dialog, which) -> {
                }).show();
    }

    private void confirmCancelAttempt(View v) {
        CharSequence title = "Are you sure?";
        CharSequence message = "Any Attempt Details and Photos will be lost";
        CharSequence yes = "Yes";
        CharSequence no = "No";
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (dialog, which) -> onCancelConfirmed(dialog, which))
                .setNegativeButton(no, (dialog, which) -> onKeepAttempt(dialog, which)).show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Deletes the current attempt, then resets state and asks for new photos, so the user
        // starts over at the same address.
        dismissDialogs();
        deleteAttempt();
        resetAttemptState();
    }

    private void onCloseClick(View v) {
        dismissDialogs();
    }

    private void onCancelConfirmed(DialogInterface dialog, int which) {
        dismissDialogs();
        deleteAttempt();
        callbacks.onAttemptFinished();
    }

    private void confirmCancelFromService(View v) {
        // Kept in confirmDialog so dismissDialogs closes it together with the service-type dialog
        // beneath it.
        confirmDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
        confirmDialog.setTitle("Are you sure?");
        confirmDialog.setMessage("Any Attempt Details and Photos will be lost");
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                (dialog, which) -> onConfirmCancelAttempt(dialog, which));
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                (dialog, which) -> onKeepCancel(dialog, which));
        confirmDialog.show();
    }

    private void onKeepAttempt(DialogInterface dialog, int which) {
        dismissDialogs();
    }

    private void onConfirmCancelAttempt(DialogInterface dialog, int which) {
        dismissDialogs();
        deleteAttempt();
        callbacks.onAttemptFinished();
    }

    private void onKeepCancel(DialogInterface dialog, int which) {
        dismissDialogs();
    }

    private void completeAttempt() {
        // The toast appears at once, before closeAttempt has finished on the background thread.
        new Thread(this::completeAttemptInBackground).start();
        AppUtils.showLongToast(activity, "Attempt completed");
    }

    private void deleteAttempt() {
        // Read here: onDeleteConfirmed clears attemptId (resetAttemptState) before the thread runs.
        final int id = attemptId;
        new Thread(() -> deleteAttemptInBackground(id)).start();
        AppUtils.showLongToast(activity, "Attempt deleted");
    }

    private void onAddMorePhotosClick(View v) {
        dismissDialogs();
        callbacks.capturePhotos();
    }

    private void onServiceNonServiceClick(View v) {
        // The store is queried on the UI thread here; if the completed work is already complete,
        // the dialog stays open and only a toast is shown.
        if (store.isCompletedWorkComplete(attemptId, selectedId)) {
            AppUtils.showLongToast(activity, "Service details already added");
        } else {
            dismissDialogs();
            callbacks.navigateTo(3, store.getJobIdsForAttempt(attemptId));
        }
    }

    private void onAddNotesClick(View v) {
        if (store.hasUnsyncedNote(attemptId)) {
            AppUtils.showLongToast(activity, "Notes already added");
        } else {
            dismissDialogs();
            // Notes are allowed once per attempt: if an unsynced note already exists, the dialog
            // stays open.
            callbacks.navigateTo(2, store.getJobIdsForAttempt(attemptId));
        }
    }

    private void onSaveAttemptClick(View v) {
        dismissDialogs();
        AppUtils.showLongToast(activity, "Attempt saved");
        // Ends the flow without closing the attempt, so it remains open for a later resume.
        callbacks.onAttemptFinished();
    }

    private void onCompleteAttemptClick(View v) {
        dismissDialogs();
        // Reachable only when canComplete made the button visible.
        completeAttempt();
    }

    private void resetAttemptState() {
        // Clears the in-memory attempt and the tracked jobs, resets the stored attempt with -2,
        // then has the host take new photos through capturePhotos.
        attemptId = -1;
        canComplete = false;
        tracker.clearAttemptJobs();
        store.resetAttempt(true, -2);
        callbacks.capturePhotos();
    }
}
