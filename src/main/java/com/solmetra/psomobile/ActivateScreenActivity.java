/*
 * Shows the visits at one address in two expandable lists, activated and not activated, and lets
 * the user filter them by name or case id, activate or select them, and open a service,
 * non-service or no-answer wizard for the chosen ones. onCreate reads the address id, the
 * operation code and any selection from saved state or the intent, then startLoad runs reloadList
 * on a worker thread. reloadList either opens a visit with saved work at once or posts
 * populateLists to the UI thread to rebuild the adapters. After a normal load, startSyncIfNeeded
 * may run a job-updates request behind a progress dialog, and onResult then reports pending jobs
 * and reloads again. The selected job ids, the list being processed and the operation code are
 * shared by these paths and kept across recreation through onSaveInstanceState.
 */
package com.solmetra.psomobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solmetra.psomobile.data.TimestampedRecord;
import com.solmetra.psomobile.data.Visit;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.server.BooleanCallback;
import com.solmetra.psomobile.server.FilteredJobUpdatesRequest;
import com.solmetra.psomobile.server.MarkSentRequest;
import com.solmetra.psomobile.server.WebServiceTask;
import com.solmetra.psomobile.sync.SyncBaseActivity;
import com.solmetra.psomobile.wizards.NoAnswerWizard;
import com.solmetra.psomobile.wizards.WorkFormWizard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The implemented interfaces let the list adapters, the swipe handler and the server requests call
 * back into this activity; several callbacks arrive off the UI thread, which is why reloads and
 * dialog dismissal are posted with runOnUiThread.
 */
public class ActivateScreenActivity extends SyncBaseActivity implements DefendantListAdapter.DefendantListListener, BooleanCallback, WebServiceTask.Listener, AddressSwipeHandler.ScrollListener
{
    /**
     * completed is false when populateLists has shown the lists and true when reloadList opened a
     * wizard directly without rebuilding them.
     */
    interface ResultCallback
    {
        void onDone(boolean completed);
    }

    /**
     * Cleared in onDestroy; reloadList, adjustScrollLayout and onResult check it so that work
     * still running on worker threads stops touching the screen once it is destroyed.
     */
    private WeakReference<ActivateScreenActivity> activityRef;
    /**
     * Only restored from saved state here; when true, onResume plays the slide-from-left
     * transition once and clears the flag.
     */
    private boolean animateOnResume;
    private com.solmetra.psomobile.data.ServiceAddress address;
    /**
     * -1 means no address; onCreate closes the screen if neither saved state nor the intent
     * supplies one.
     */
    private int addressId;
    private DefendantListAdapter activatedAdapter;
    private ExpandableListView activatedList;
    private DefendantListAdapter nonActivatedAdapter;
    private ExpandableListView nonActivatedList;
    private EditText filterEdit;
    private ProgressDialog syncDialog;
    /**
     * Set by the Skip button and reset each time a sync starts; while set, onResult returns before
     * reloading the list or closing dialogs.
     */
    private boolean syncSkipped;
    private AlertDialog choiceDialog;
    private View addressPage;
    /**
     * Current vertical shift of scrollLayout, kept by onScroll between -scrollOffset (filter field
     * hidden) and 0 (filter field shown).
     */
    private float translationY;
    private View scrollLayout;
    private AddressSwipeHandler touchHandler;
    /**
     * Height of the filter field plus the general padding, computed by adjustScrollLayout;
     * shifting the layout up by this much hides the filter.
     */
    private int scrollOffset;
    private Runnable refreshRunnable;
    /**
     * -1 disables selection and shows the attempt button; otherwise it is the operation code used
     * by startNextOperation and returned by getMode.
     */
    private int nextOperation = -1;
    /**
     * Job ids of visits the user selected or activated; reapplied to each rebuilt adapter. Adding
     * the same id twice keeps two entries, and deselection removes only the first match.
     */
    private ArrayList<Integer> selectedJobIds;
    private AppPreferences preferences;
    /**
     * Set when reloadList opened a wizard by itself; onActivityResult then closes this screen
     * whatever the wizard returned. Each reload clears it first.
     */
    private boolean autoNavigating;
    /**
     * One-shot flag set when the intent supplies a non-empty preselection; populateLists consumes
     * it on the first load.
     */
    private boolean preselectPending;
    /**
     * The list handed to the most recent wizard; onActivityResult removes its head and continues
     * with the rest, so several visits are processed one wizard at a time.
     */
    private ArrayList<Visit> inProgressDefendants;
    /**
     * Returns RESULT_OK with START_NEW_ATTEMPT and the address id to the caller and closes; its
     * button is shown only when selection is disabled.
     */
    private final View.OnClickListener attemptClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            intent.putExtra("START_NEW_ATTEMPT", 1);
            intent.putExtra("ADDRESS_ID", addressId);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    /**
     * Lower-cased by the TextWatcher; lastFilterText holds the value that last triggered a reload,
     * so repeated identical text does not reload.
     */
    private String filterText = "";
    private String lastFilterText = "";
    /**
     * Works on the adapter's pending defendants rather than the current selection, marks them all
     * selected, then starts the current operation for them; an empty list only shows a prompt.
     */
    private final View.OnClickListener allActivatedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (null == activatedAdapter)
            {
                FirebaseCrashlytics.getInstance().log("Should not happen: activatedDefendantsListAdapter = null");
                return;
            }
            ArrayList<Visit> defs = activatedAdapter.getPendingDefendants();
            if (defs.isEmpty())
            {
                AppUtils.showInfoDialog(ActivateScreenActivity.this, "Defendants", "Please activate first");
                return;
            }

            if (null != activatedAdapter)
                activatedAdapter.selectDefendants(defs);
            startNextOperation(nextOperation, defs);
        }
    };
    /**
     * Unlike the all-activated button, this uses only the visits currently selected in the
     * activated adapter.
     */
    private final View.OnClickListener nextListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (null == activatedAdapter)
            {
                FirebaseCrashlytics.getInstance().log("Should not happen: activatedDefendantsListAdapter = null");
                return;
            }
            ArrayList<Visit> defs = activatedAdapter.getSelectedDefendants();
            if (defs.isEmpty())
            {
                AppUtils.showInfoDialog(ActivateScreenActivity.this, "Defendants", "Please select first");
                return;
            }
            startNextOperation(nextOperation, defs);
        }
    };

    /**
     * Besides closing the soft keyboard, it slides scrollLayout up by scrollOffset so the filter
     * field is hidden again; it touches views, so it needs the UI thread.
     */
    private void hideKeyboard()
    {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != manager)
            manager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        filterEdit.clearFocus();
        slideView(scrollLayout, scrollOffset);
    }

    /**
     * Both dialog buttons pass on the whole list, not only the visit whose name the dialog shows;
     * operation 0 here is service and 1 below is non-service.
     */
    private void onServiceChosen(ArrayList defendants, View view)
    {
        choiceDialog.dismiss();
        startNextOperation(0, defendants);
    }

    private void onNonServiceChosen(ArrayList defendants, View view)
    {
        choiceDialog.dismiss();
        startNextOperation(1, defendants);
    }

    /**
     * Closes the screen with SKIP_ATTEMPT_MENU set instead of opening any wizard.
     */
    private void onSaveChoice(View view)
    {
        choiceDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("SKIP_ATTEMPT_MENU", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called on the worker thread from refreshAsync; performNext is true so a visit with saved,
     * unfinished work opens at once.
     */
    private void reloadAndAdvance(ResultCallback callback)
    {
        reloadList(callback, false, true);
    }

    /**
     * Marking the sync as skipped makes the later onResult leave the list as it is.
     */
    private void onSyncSkip(DialogInterface dialog, int which)
    {
        syncSkipped = true;
        dismissDialogsSafely();
    }

    /**
     * Clearing the field keeps dismissDialogs from dismissing a dialog that is already gone.
     */
    private void onSyncDismissed(DialogInterface dialog)
    {
        syncDialog = null;
    }

    /**
     * Runs on the worker thread started by startSyncIfNeeded; this activity is passed both to the
     * request's constructor and as the listener of execute.
     */
    private void syncAddress()
    {
        FilteredJobUpdatesRequest request = new FilteredJobUpdatesRequest(addressId, this);
        request.execute(getApplicationContext(), this);
    }

    /**
     * Runs once on a worker thread from onCreate and only clears the address's new flag in the job
     * database.
     */
    private void prepareAddress()
    {
        preferences.getJobDatabase().clearNewAddressFlag(addressId);
    }

    /**
     * Runs from the runnable posted one second after onCreate. Example: a 48 px filter field and
     * 16 px padding give scrollOffset 64; the bottom margin drops by 64 so the layout still
     * reaches the bottom after it is shifted up 64 px. If the field has no height yet, only the
     * padding is used.
     */
    private void adjustScrollLayout()
    {
        if (null == activityRef.get())
            return;
        scrollOffset = filterEdit.getHeight() + getResources().getDimensionPixelSize(R.dimen.generalPadding);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) scrollLayout.getLayoutParams();
        marginParams.bottomMargin -= scrollOffset;
        scrollLayout.setLayoutParams(marginParams);
        slideView(scrollLayout, scrollOffset);
    }

    /**
     * Called when an action is being performed.
     *
     * @param v       The view that was clicked.
     * @param actionID    Identifier of the action.  This will be either the
     *                identifier you supplied, or {@link EditorInfo#IME_NULL
     *                EditorInfo.IME_NULL} if being called due to the enter
     *                key being pressed.
     * @param event   If triggered by an enter key, this is the event;
     *                otherwise, this is null.
     * @return Return true if you have consumed the action, else false.
     */
    private boolean onFilterEditorAction(TextView v, int actionID, KeyEvent event)
    {
        // Only the search action closes the keyboard; returning false leaves every action to the
        // default handling too.
        if (EditorInfo.IME_ACTION_SEARCH == actionID)
            hideKeyboard();
        return false;
    }

    /**
     * Runs on a worker thread from activateDefendant: stores the activation with the current time,
     * then reloads with performNext so a visit with saved work may open at once.
     */
    private void markDefendantActivated(Visit defendant)
    {
        preferences.getJobDatabase().activateJob(defendant.jobId, new Date(), false);
        reloadList(null, false, true);
    }

    /**
     * Reload after a sync, with no auto-opening of wizards and no closing on an empty address.
     */
    private void refreshDefendants()
    {
        reloadList(null, false, false);
    }

    /**
     * didNotSync is the completed flag from ResultCallback. The sync runs only if the session
     * allows syncing after activation and the network is up, and, when the wifi-only setting is
     * on, only over wifi.
     */
    private void startSyncIfNeeded(boolean didNotSync)
    {
        if (didNotSync)
            return;
        if (!com.solmetra.psomobile.settings.SessionState.isSyncAfterActivating())
            return;
        if (!AppUtils.isNetworkConnected(this))
            return;
        if (com.solmetra.psomobile.settings.SessionState.isSyncWifiOnly())
        {
            if (!AppUtils.isWifiConnected(this))
                return;
        }

        syncSkipped = false;

        // The dialog cannot be cancelled with back; only Skip, onStatus, onResult or onDestroy
        // close it.
        syncDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        syncDialog.setMessage("Sync in progress...");
        syncDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Skip", (d, w) -> onSyncSkip(d, w));
        syncDialog.setIndeterminate(true);
        syncDialog.setCancelable(false);
        syncDialog.setOnDismissListener((final DialogInterface dialog) -> onSyncDismissed(dialog));
        syncDialog.show();

        // start in a separate thread
        Thread t = new Thread(() -> syncAddress());
        t.start();
    }

    /**
     * Runs on the UI thread. Both adapters get the same list, and the boolean decides which visits
     * each one shows; selection is restored only when an operation is set.
     */
    private void populateLists(List defendants, ResultCallback callback)
    {
        TextView currentAddressView = (TextView) findViewById(R.id.tvCurrentAddress);
        if (null != currentAddressView)
            currentAddressView.setText(address.getHtmlAddress());

        activatedAdapter = new DefendantListAdapter(true, defendants, this);
        nonActivatedAdapter = new DefendantListAdapter(false, defendants, this);

        if (-1 != nextOperation)
        {
            // With no stored selection, a lone visit may be selected automatically; with several
            // visits nothing is preselected.
            if (selectedJobIds.isEmpty())
            {
                /*
                if only one defendant, select it automatically without changing any states
                */
                if (1 == defendants.size())
                {
                    Visit defendant = (Visit) defendants.get(0);
                    // If the visit has completed work, it is auto-selected only in mode 2. Otherwise
                    // it is auto-selected unless it is marked completed in mode 2. For example, an activated
                    // visit marked completed but without completed work is selected in mode 0 but not in mode 2.
                    boolean canSelect = defendant.isActivated && !((defendant.hasCompletedWork) ? (2 != getMode()) : defendant.isCompleted && (2 == getMode()));
                    if (canSelect)
                        activatedAdapter.selectByJobId(defendant.jobId);
                }
            }
            else
            {
                /*
                if we had a selection, process it
                */
                for (Integer id : selectedJobIds)
                {
                    activatedAdapter.selectByJobId(id);
                }
            }
        }

        View nonActivateLabel = findViewById(R.id.tvNonActivateDefendants);

        activatedList.setAdapter(activatedAdapter);
        for (int i = 0; i < activatedAdapter.getGroupCount(); i++)
        {
            activatedList.expandGroup(i);
        }
        // The non-activated label and list are hidden entirely when that adapter has no groups.
        if (nonActivatedAdapter.getGroupCount() > 0)
        {
            nonActivatedList.setAdapter(nonActivatedAdapter);
            for (int i = 0; i < nonActivatedAdapter.getGroupCount(); i++)
            {
                nonActivatedList.expandGroup(i);
            }
            nonActivateLabel.setVisibility(View.VISIBLE);
            nonActivatedList.setVisibility(View.VISIBLE);
        }
        else
        {
            nonActivateLabel.setVisibility(View.GONE);
            nonActivatedList.setVisibility(View.GONE);
        }

        // The flag is cleared before use so later reloads, such as after a filter change, do not
        // start the operation again.
        if (preselectPending)
        {
            preselectPending = false;
            ArrayList<Visit> pendingDefendants = activatedAdapter.getPendingDefendants();
            if (!pendingDefendants.isEmpty())
            {
                startNextOperation(nextOperation, pendingDefendants);
            }
        }
        // false tells startLoad that the lists were shown, so a sync may follow.
        if (null != callback)
            callback.onDone(false);
    }

    /**
     * Only the thread start is synchronized; the reload itself is serialized by reloadList's own
     * lock.
     */
    private synchronized void refreshAsync(ResultCallback callback)
    {
        Thread t = new Thread(() -> reloadAndAdvance(callback));
        t.start();
    }

    // operation: 0 = service, 1 = non-service, 2 = no answer, 3 = choose between service and non-service
    private void startNextOperation(int operation, ArrayList<Visit> defendants)
    {
        Intent intent = null;
        switch (operation)
        {
            case 0:
                intent = new Intent(this, WorkFormWizard.class);
                intent.putExtra("SERVICE_MODE", true);
                break;

            case 1:
                intent = new Intent(this, WorkFormWizard.class);
                intent.putExtra("SERVICE_MODE", false);
                break;

            case 2:
                intent = new Intent(this, NoAnswerWizard.class);
                intent.putExtra("DEFENDANTS", defendants);
                break;

            case 3:
                showServiceTypeDialog(defendants);
                return;
        }
        if (null != intent)
        {
            // The same list object is kept, not a copy; onActivityResult removes entries from it
            // as each wizard returns.
            inProgressDefendants = defendants;
            intent.putExtra("ADDRESS_ID", addressId);
            // DEFENDANT_ID is filled from the visit's defendantId field, and only NoAnswerWizard
            // gets the full list.
            intent.putExtra("DEFENDANT_ID", defendants.get(0).defendantId);
            intent.putExtra("JOB_ID", defendants.get(0).jobId);
            startActivityForResult(intent, 102);
            overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
        }
    }

    /**
     * Must run on the UI thread; dismissDialogsSafely arranges that. Each field is cleared so a
     * dialog is dismissed only once.
     */
    private void dismissDialogs()
    {
        if (null != syncDialog && syncDialog.isShowing())
        {
            syncDialog.dismiss();
            syncDialog = null;
        }

        if (null != choiceDialog && choiceDialog.isShowing())
        {
            choiceDialog.dismiss();
            choiceDialog = null;
        }
    }

    /**
     * The initial load: populate or auto-open first, then decide about syncing from the outcome.
     */
    private void startLoad()
    {
        refreshAsync((boolean completed) -> startSyncIfNeeded(completed));
    }

    /**
     * Resets the shift to 0 so the filter field is visible before it takes focus and the keyboard
     * is requested.
     */
    private void showKeyboard()
    {
        scrollLayout.setTranslationY(0);
        translationY = 0;
        filterEdit.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != manager)
            manager.showSoftInput(filterEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Example: delta 64 animates the view 64 px up over 200 ms. fillAfter is false, so the
     * animated offset is dropped at the end; the zero animation and the real translation set in
     * onAnimationEnd keep the view where the animation left it.
     */
    private void slideView(final View view, final int delta)
    {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -delta);
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener()
                                        {
                                            @Override
                                            public void onAnimationStart(Animation animation)
                                            {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation)
                                            {
                                                TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0, 0);
                                                hideAnimation.setDuration(0);
                                                hideAnimation.setFillAfter(false);
                                                view.startAnimation(hideAnimation);
                                                // The view and the translationY field both get
                                                // the offset -delta.
                                                view.setTranslationY(-delta);
                                                translationY = -delta;
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation)
                                            {

                                            }
                                        }
        );
        view.startAnimation(animation);
    }

    /**
     * Runs on worker threads from refreshAsync, markDefendantActivated and refreshDefendants, and
     * from performSync; the lock keeps two reloads from interleaving. All view work is posted to
     * the UI thread. A missing address logs and closes the screen.
     */
    private synchronized void reloadList(ResultCallback callback, boolean cancelIfEmpty, boolean performNext)
    {
        autoNavigating = false;
        if (null == activityRef.get())
            return;
        address = preferences.getJobDatabase().getAddress(addressId);
        if (null == address)
        {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "Internal error, address %d cannot be loaded", addressId));
            finish();
            return;
        }

        List<Visit> defendants;
        // filterText is already lower-cased by the text watcher. A visit matches if its defendantName
        // contains the text, ignoring case, or if its caseId starts with it. For example "12"
        // matches caseId 1230 but not 312.
        if (!filterText.isEmpty())
        {
            defendants = new ArrayList<>();
            for (Visit d : address.defendants)
            {
                if (null == filterText || filterText.isEmpty())
                {
                    defendants.add(d);
                    continue;
                }
                if (d.defendantName.toLowerCase(Locale.US).contains(filterText.toLowerCase(Locale.US)))
                    defendants.add(d);
                else if (Integer.toString(d.caseId).startsWith(filterText))
                    defendants.add(d);
            }
        }
        else
        {
            // With no filter the address's own list is used directly, without a copy.
            defendants = address.defendants;
        }

        // Only performSync passes cancelIfEmpty. No visit at the address means nothing is left
        // there, so the screen closes; a filter that matches none leaves it open.
        if (address.defendants.isEmpty() && cancelIfEmpty)
        {
            runOnUiThread(this::finish);
            return;
        }

        // The first visit with saved service (operation 0) or non-service work (operation 1) and not completed is
        // opened at once, and the lists are not rebuilt. onDone(true) then tells startLoad to skip
        // the sync.
        if (performNext)
        {
            for (Visit defendant : defendants)
            {
                int operation;
                if (defendant.hasSavedServiceWork)
                    operation = 0;
                else if (defendant.hasSavedNonServiceWork)
                    operation = 1;
                else
                    continue;
                // A completed visit with saved work is passed over, and the loop goes on to the
                // next one.
                if (defendant.isCompleted)
                    continue;
                ArrayList<Visit> d = new ArrayList<>();
                d.add(defendant);
                autoNavigating = true;
                startNextOperation(operation, d);
                runOnUiThread(() ->
                              {
                                  if (null != callback)
                                      callback.onDone(true);
                              });
                return;
            }
        }

        // A final copy of the variable so the lambda can capture it.
        List finalDefendants = defendants;
        runOnUiThread(() -> populateLists(finalDefendants, callback));
    }

    private void toggleSearch()
    {
        if (filterEdit.hasFocus())
            hideKeyboard();
        else
            showKeyboard();
    }

    /**
     * The dialog shows only the first visit's name; tapping outside dismisses it without starting
     * anything.
     */
    private void showServiceTypeDialog(ArrayList<Visit> defendant)
    {
        choiceDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        View content = getLayoutInflater().inflate(R.layout.selectservicetype2, null);
        TextView defendantName = (TextView) content.findViewById(R.id.tvDefendantName);
        defendantName.setText(defendant.get(0).defendantName);
        View serviceButton = content.findViewById(R.id.btnService);
        serviceButton.setOnClickListener((v) -> onServiceChosen(defendant, v));
        View nonServiceButton = content.findViewById(R.id.btnNonService);
        nonServiceButton.setOnClickListener((v) -> onNonServiceChosen(defendant, v));
        View saveButton = content.findViewById(R.id.btnSave);
        saveButton.setOnClickListener((v) -> onSaveChoice(v));
        saveButton.setVisibility(View.VISIBLE);
        choiceDialog.setView(content);
        choiceDialog.setCanceledOnTouchOutside(true);
        choiceDialog.show();
    }

    /*
    dialogs are dismissed on the main thread
    */
    private void dismissDialogsSafely()
    {
        // Compares the calling thread's looper with the main looper to decide whether
        // dismissDialogs may run directly.
        if (Looper.getMainLooper().equals(Looper.myLooper()))
            dismissDialogs();
        else
        {
            runOnUiThread(() -> dismissDialogs());
        }
    }

    /**
     * Any status message from a request closes the progress and choice dialogs.
     */
    @Override
    public void onStatus(String msg)
    {
        dismissDialogsSafely();
    }

    /**
     * A positive delta moves the layout up. Example with scrollOffset 64: translationY -10 and
     * delta 100 gives -110, clamped to -64; delta -30 gives 20, clamped to 0.
     */
    @Override
    public void onScroll(float delta)
    {
        translationY -= delta;
        translationY = Math.max(translationY, -scrollOffset);
        translationY = Math.min(translationY, 0);
        scrollLayout.setTranslationY(translationY);
    }

    @Override
    public int getMode()
    {
        // The adapters read the same codes as startNextOperation: 0 service, 1 non-service, 2 no
        // answer, 3 choice, -1 none.
        return nextOperation;
    }

    @Override
    public boolean isSelectionEnabled()
    {
        return -1 != nextOperation;
    }

    @Override
    public synchronized void activateDefendant(final Visit defendant)
    {
        // keep activated defendants in memory
        selectedJobIds.add(defendant.jobId);

        // The id is recorded at once on the calling thread, while the database write and reload
        // run on a worker thread.
        Thread t = new Thread(() -> markDefendantActivated(defendant));
        t.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (null != touchHandler)
            touchHandler.onTouch(addressPage, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public synchronized void setDefendantSelected(Visit defendant, boolean selected)
    {
        // Only the first matching id is removed; when an id was stored twice, one copy stays.
        if (!selected)
        {
            for (int i = 0; i < selectedJobIds.size(); i++)
            {
                if (selectedJobIds.get(i) == defendant.jobId)
                {
                    selectedJobIds.remove(i);
                    break;
                }
            }
        }
        else
        {
            // keep activated defendants in memory
            selectedJobIds.add(defendant.jobId);
        }

        // Visits with saved work start their wizard as soon as they are toggled, whether the
        // toggle selected or deselected them.
        if (!((defendant.hasSavedServiceWork) || (defendant.hasSavedNonServiceWork)))
            return;

        // When both saved-work flags are set, service work wins.
        int operation = defendant.hasSavedServiceWork ? 0 : 1;
        ArrayList<Visit> d = new ArrayList<>();
        d.add(defendant);
        startNextOperation(operation, d);
    }

    /**
     * Runs whatever the result value is. Every pending job of the address is reported with the
     * same current time through a request that has no listener.
     */
    @Override
    public void onResult(boolean result)
    {
        // report the address's pending job ids with the current time
        List<Integer> recs = preferences.getJobDatabase().getPendingJobIds(addressId);
        if (!recs.isEmpty())
        {
            List<TimestampedRecord> timestampedRecords = new ArrayList<>(recs.size());
            for (Integer id : recs)
            {
                TimestampedRecord r = new TimestampedRecord();
                r.jobId = id;
                r.date = new Date();
                timestampedRecords.add(r);
            }
            MarkSentRequest request = new MarkSentRequest(timestampedRecords);
            request.execute(this, null);
        }
        if (null == activityRef.get())
            return;
        // After a skipped sync the list is not reloaded and no dialog is closed here.
        if (syncSkipped)
            return;
        Thread t = new Thread(() -> refreshDefendants());
        t.start();

        dismissDialogsSafely();
    }

    @Override
    public void performSync()
    {
        // cancelIfEmpty is true, so an address left with no visits closes the screen, while an
        // empty filter result does not.
        reloadList(null, true, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A wizard that reloadList opened by itself ends this screen too, whatever its result.
        if (autoNavigating)
        {
            finish();
            return;
        }

        // Only RESULT_FIRST_USER from request 102 continues the queue; any other result leaves the
        // screen open as it is.
        if ((102 == requestCode) && (RESULT_FIRST_USER == resultCode))
        {
            // if only a portion of defendants is selected, we may navigate here instead of finish()
            // if user only saved/canceled current defendant and we are waiting for the rest to be processed

            if (preferences.isLastWorkSaved())
            {
                finish();
                return;
            }
            switch (nextOperation)
            {
                case 2:
                    finish();
                    break;

                case 1:
                case 0:
                case 3:
                    // Example: with visits A, B and C queued, A's return leaves B and C and starts
                    // B; with operation 3 the choice dialog is shown again for B. A null list does
                    // nothing.
                    if (null != inProgressDefendants)
                    {
                        if (!inProgressDefendants.isEmpty())
                            inProgressDefendants.remove(0);
                        if (!inProgressDefendants.isEmpty())
                            startNextOperation(nextOperation, inProgressDefendants);
                        else
                            finish();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.addressscreen_menu, menu);
        return true;
    }

    /**
     * Closes any open dialog and clears the weak reference so worker threads stop updating this
     * screen.
     */
    @Override
    protected void onDestroy()
    {
        dismissDialogsSafely();
        touchHandler = null;
        activityRef.clear();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before anything else, because the worker threads started below check it.
        activityRef = new WeakReference<>(this);
        preferences = new AppPreferences(this);
        addressId = -1;
        Intent intent = getIntent();

        // Saved state wins; the intent fills only values still unset, and the keys must match
        // onSaveInstanceState.
        if (null != savedInstanceState)
        {
            animateOnResume = savedInstanceState.getBoolean("ANIM_ONE");
            addressId = savedInstanceState.getInt("ADDR_ID", -1);
            filterText = savedInstanceState.getString("FILTER", "");
            lastFilterText = savedInstanceState.getString("FILTER2", "");
            nextOperation = savedInstanceState.getInt("NEXT_OPERATION", -1);
            selectedJobIds = savedInstanceState.getIntegerArrayList("MAN_ACT_JOB");
            autoNavigating = savedInstanceState.getBoolean("BKEY_GGDTNS");
            inProgressDefendants = savedInstanceState.getParcelableArrayList("DEF_IN_PROGRESS");
        }

        if (null == selectedJobIds)
        {
            // An intent preselection is used only when no saved selection exists, so it is not
            // applied again after recreation.
            selectedJobIds = intent.getIntegerArrayListExtra("PRESELECTED_DEFENDANTS");
            if ((null != selectedJobIds) && (selectedJobIds.size() > 0))
                preselectPending = true;
        }
        if (null == selectedJobIds)
            selectedJobIds = new ArrayList<>();
        if (-1 == addressId)
            addressId = intent.getIntExtra("ADDRESS_ID", -1);
        if (-1 == nextOperation)
            nextOperation = intent.getIntExtra("NEXT_OPERATION", -1);
        // Without an address id nothing can load, so the screen closes before any layout is set.
        if (-1 == addressId)
        {
            Toast.makeText(this, "Internal error", Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().log("Internal error, address ID was lost");
            finish();
            return;
        }

        setContentView(R.layout.activation_screen);
        AppUtils.setupActionBar(this.getActionBar());
        if (-1 != nextOperation)
            setTitle("Select defendants");

        addressPage = findViewById(R.id.addresspage);
        activatedList = (ExpandableListView) findViewById(R.id.lvActivatedDefendants);
        nonActivatedList = (ExpandableListView) findViewById(R.id.lvNonActivatedDefendants);
        filterEdit = (EditText) findViewById(R.id.edFreeFilter);
        scrollLayout = findViewById(R.id.scrollLayout);
        // group headers do not react to clicks

        activatedList.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) -> true);
        nonActivatedList.setOnGroupClickListener((ExpandableListView parent, View v, int groupPosition, long id) -> true);

        touchHandler = new AddressSwipeHandler(this, this);

        activatedList.setItemsCanFocus(false);
        nonActivatedList.setItemsCanFocus(false);

        View tv = findViewById(R.id.tvCurrentAddress);
        tv.bringToFront();

        // preload the address data in the background
        Thread t = new Thread(() -> prepareAddress());
        t.start();

        // Kept in a field so onStop can cancel it if it has not run yet.
        refreshRunnable = () -> adjustScrollLayout();

        // The text is set before the TextWatcher below is attached, so it triggers no reload;
        // startLoad applies the restored filter.
        if (!filterText.isEmpty())
            filterEdit.setText(filterText);
        filterEdit.postDelayed(refreshRunnable, 1000);
        DrawableTouchListener touchListener;
        // Touching the clear icon empties the field; the watcher then reloads with no filter.
        // Returning false lets normal touch handling go on.
        filterEdit.setOnTouchListener(touchListener = new DrawableTouchListener(filterEdit)
        {
            @Override
            public boolean onDrawableTouched(MotionEvent event)
            {
                filterEdit.setText("");
                return false;
            }
        });

        filterEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                filterText = filterEdit.getText().toString().toLowerCase(Locale.US);
                // The clear icon appears only while there is filter text, and the touch listener
                // is told which drawable to watch.
                Drawable clearDrawable = (filterText.isEmpty()) ? null : ContextCompat.getDrawable(ActivateScreenActivity.this, android.R.drawable.ic_menu_close_clear_cancel);
                filterEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);
                touchListener.setDrawable(clearDrawable);

                // Example: typing "Ab" stores "ab"; if lastFilterText is already "ab", no reload
                // starts.
                if (!lastFilterText.equalsIgnoreCase(filterText))
                {
                    lastFilterText = filterText;
                    refreshAsync(null);
                }
            }
        });
        filterEdit.setOnEditorActionListener((TextView v, int actionID, KeyEvent event) -> onFilterEditorAction(v, actionID, event));

        // Selection mode shows the Next and All-activated buttons and hides the attempt button;
        // otherwise the reverse.
        findViewById(R.id.nextButtonsLayout).setVisibility(isSelectionEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnAttemptFromActivationScreen).setVisibility(isSelectionEnabled() ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnNext).setOnClickListener(nextListener);
        findViewById(R.id.btnAllActivated).setOnClickListener(allActivatedListener);
        findViewById(R.id.btnAttemptFromActivationScreen).setOnClickListener(attemptClickListener);

        startLoad();

        // hint for the current operation

        switch (nextOperation)
        {
            case 0:
            case 1:
            case 3:
                // Both hints use the same dismissable-dialog key.
                AppUtils.showDismissableDialog(this, "", "Select All Defendants Attempted at this Address (including both Service and Non-Service)", "ASMsgId_1");
                break;

            case 2:
                AppUtils.showDismissableDialog(this, "", "Select All Defendants Attempted at this Address", "ASMsgId_1");
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;

            case R.id.btnSearch:
                toggleSearch();
                return true;

            case R.id.btnSync:
                SyncHelper.startSync(this);
                return true;

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Plays the slide-in transition once, then clears the flag.
        if (animateOnResume)
        {
            animateOnResume = false;
            overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("ANIM_ONE", animateOnResume);
        outState.putInt("ADDR_ID", addressId);
        outState.putString("FILTER", filterText);
        outState.putString("FILTER2", lastFilterText);
        outState.putInt("NEXT_OPERATION", nextOperation);
        outState.putIntegerArrayList("MAN_ACT_JOB", selectedJobIds);
        outState.putBoolean("BKEY_GGDTNS", autoNavigating);
        outState.putParcelableArrayList("DEF_IN_PROGRESS", inProgressDefendants);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStop()
    {
        // Cancels the delayed layout adjustment if it is still pending.
        if (null != filterEdit)
            filterEdit.removeCallbacks(refreshRunnable);
        super.onStop();
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public void onRequestDone()
    {
    }
}
