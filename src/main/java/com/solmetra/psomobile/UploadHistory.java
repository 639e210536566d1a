/*
 * Shows history items in an expandable list with a text filter, loading them through a
 * PhotoHistoryRequest that reports back to this activity. onCreate builds the views and an
 * empty-list view. Unless Wi-Fi-only sync is on without Wi-Fi, it allows one expanded group at a
 * time, wires the filter and starts the request behind a progress dialog. onHistoryReceived and
 * onHistoryFailed switch to the UI thread to fill or update the adapter and dismiss the dialog.
 * Every touch passes through AddressSwipeHandler, whose onScroll callbacks slide scrollLayout
 * within keyboardOffset to reveal or hide the filter field.
 */
package com.solmetra.psomobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.AddressSwipeHandler.ScrollListener;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.server.AddressListListener;
import com.solmetra.psomobile.server.PhotoHistoryRequest;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class UploadHistory extends Activity implements AddressListListener, ScrollListener {

    private ExpandableListView historyList;
    private View addressPage;

    private ExpandableHistoryAdapter historyAdapter;
    private ProgressDialog progressDialog;

    private AddressSwipeHandler touchHandler;
    private WeakReference<UploadHistory> selfRef;

    /**
     * When true, the next onResume applies the slide transition once and clears the flag.
     */
    boolean pendingTransition = false;

    private EditText filterEdit;
    private View scrollLayout;

    /**
     * Lowercased filter text passed to the adapter's filter.
     */
    private String filterText = "";
    /**
     * Last text applied, so only a real change refilters.
     */
    private String lastFilterText = "";
    private int keyboardOffset;
    private Runnable keyboardRunnable;
    /**
     * Current translation of scrollLayout, kept between -keyboardOffset and 0 by onScroll.
     */
    private float scrollOffset=0;


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The swipe handler sees every touch first, with addressPage as the view. Normal dispatch
        // then continues regardless of what the handler does with the event.
        if (touchHandler != null) {
            touchHandler.onTouch(addressPage, event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        selfRef = new WeakReference<>(this);

        setContentView(R.layout.uploadhistory);

        ActionBar bar = getActionBar();
        AppUtils.setupActionBar(bar);

        historyList = (ExpandableListView) findViewById(R.id.lvUploadHistory);
        addressPage = findViewById(R.id.addresspage);
        filterEdit = (EditText) findViewById(R.id.edFreeFilter);
        scrollLayout = findViewById(R.id.scrollLayout);

        touchHandler = new AddressSwipeHandler(this, this);

        historyList.setItemsCanFocus(false);

        LayoutInflater inflater = getLayoutInflater();
        View emptyList = inflater.inflate(R.layout.uploadhistory_empty_list_item,
                historyList, false);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The empty view is added on top of the content filling the screen. setEmptyView makes the
        // list show it only while the adapter has no rows.
        addContentView(emptyList, params);

        historyList.setEmptyView(emptyList);

        // With WiFi-only sync and no Wi-Fi, the empty view shows a message and setup stops here.
        // No filter is wired up, no group listener is set and no history is requested.
        if (SessionState.isSyncWifiOnly() && !AppUtils.isWifiConnected(this)) {
            TextView msg = emptyList.findViewById(R.id.emptyMessage);
            if (msg != null) {
                msg.setText("No WiFi");
            }
            return;
        }

        historyList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // -1 means no group is open. For example, with group 2 open, expanding group 5
            // collapses 2 and records 5.
            int lastExpandedPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    historyList.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }

        });

        setupFilter();

        loadHistory();

    }

    private void loadHistory() {

        // The dialog is shown before the request so that either callback has a dialog to dismiss.
        showProgress();
        new PhotoHistoryRequest(this).execute(this, null);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.uploadhistory, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        // Posted through runOnUiThread, because this is also the path the background callbacks
        // use.
        dismissProgressAsync();
        touchHandler = null;
        selfRef.clear();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button and Done both close the screen. Other items fall through to the default
        // handling.
        if (id == android.R.id.home || id == R.id.btnDone) {

            finish();

        } else if (id == R.id.btnSearch) {

            toggleFilter();
        }

        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Applies the slide animation once and then clears the flag, so later resumes use the
        // default transition.
        if (pendingTransition) {
            pendingTransition = false;
            overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
        }
    }

    @Override
    public void onStop() {

        if (filterEdit != null) {
            filterEdit.removeCallbacks(keyboardRunnable);
        }
        super.onStop();
    }

    /**
     * Hides the keyboard on the search action and returns false so the editor keeps its own
     * handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            hideKeyboard();
        }

        return false;

    }

    private void setupFilter() {

        keyboardRunnable = this::adjustForKeyboard;

        if (!filterText.isEmpty()) {
            filterEdit.setText(filterText);
        }

        // Runs adjustForKeyboard one second later, once the field has a laid-out height. onStop
        // removes it if it has not run yet.
        filterEdit.postDelayed(keyboardRunnable, 1000);

        DrawableTouchListener touchListener = new DrawableTouchListener(filterEdit) {

            @Override
            public boolean onDrawableTouched(final MotionEvent event) {
                // Clearing the text fires afterTextChanged, which refilters with an empty string.
                filterEdit.setText("");
                return false;
            }
        };

        filterEdit.setOnTouchListener(touchListener);

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                filterText = filterEdit.getText().toString().toLowerCase(Locale.US);
                Drawable x = null;

                // The clear icon appears only while there is text, and the touch listener is told
                // which drawable to detect.
                if (!filterText.isEmpty()) {
                    x = ContextCompat.getDrawable(UploadHistory.this, android.R.drawable.ic_menu_close_clear_cancel);
                }

                filterEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, x, null);
                touchListener.setDrawable(x);

                // Both values are lowercased, so a case-only change does not refilter.
                if (!lastFilterText.equalsIgnoreCase(filterText)) {

                    lastFilterText = filterText;
                    applyFilter();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        filterEdit.setOnEditorActionListener(this::onEditorAction);
    }

    private void showKeyboard() {

        // Resets both the view translation and scrollOffset so the filter field is visible before
        // it takes focus.
        scrollLayout.setTranslationY(0);
        scrollOffset = 0;
        filterEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void animateSlide(final View view, final int yFrom) {

        // Slides from the current place to yFrom pixels higher over 200 ms. Without fill-after,
        // the end handler must fix the final position.
        TranslateAnimation scroll = new TranslateAnimation(0,0,0, -yFrom);
        scroll.setDuration(200);
        scroll.setFillAfter(false);

        scroll.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                // A zero-length animation replaces the finished one, and translationY keeps the
                // view at -yFrom.
                TranslateAnimation cancel = new TranslateAnimation(0,0,0,0);
                cancel.setDuration(0);
                cancel.setFillAfter(false);

                view.startAnimation(cancel);
                view.setTranslationY(-yFrom);

                // Assigns rather than adds, so the offset equals the hidden position, for example
                // -64 for a 64 px offset.
                scrollOffset = -yFrom;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        view.startAnimation(scroll);
    }

    private void toggleFilter() {

        if (filterEdit.hasFocus()) {

            // hide
            hideKeyboard();
        }
        else {

            // show
            showKeyboard();
        }
    }

    @Override
    public void onHistoryReceived(List<HistoryItem> items) {

        // The request may call back off the UI thread, so the adapter work is posted to it.
        runOnUiThread(() -> showHistory(items));
    }

    private void showProgress() {

        progressDialog = new ProgressDialog(UploadHistory.this,
                ProgressDialog.THEME_HOLO_LIGHT);

        progressDialog.setMessage("Retrieving, please wait...");

        // The back key cannot dismiss the dialog. Its Cancel button dismisses it and closes the
        // activity through onProgressCancel.
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel",
                this::onProgressCancel);

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void onProgressCancel(DialogInterface d, int which) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        finish();
    }

    private void dismissProgress() {


        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

    }

    private void dismissProgressAsync() {

        runOnUiThread(this::dismissProgress);
    }

    private void applyFilter() {

        // Does nothing until the first history arrives. Otherwise every group is collapsed before
        // the adapter filters with the lowercased text.
        if (historyAdapter != null) {
            int count = historyAdapter.getGroupCount();

            for (int i = 0; i < count; ++i) {
                historyList.collapseGroup(i);
            }

            historyAdapter.filter(filterText);
        }

    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        filterEdit.clearFocus();
        animateSlide(scrollLayout, keyboardOffset);
    }

    private void showHistory(List<HistoryItem> items) {

        // The first result creates the adapter, and later results replace its items in place, so
        // the list view keeps the same adapter.
        if (historyAdapter == null) {

            historyAdapter = new ExpandableHistoryAdapter(this, items);
            historyList.setAdapter(historyAdapter);
        }
        else {

            historyAdapter.updateItems(items);
        }

        dismissProgressAsync();
    }

    private void adjustForKeyboard() {

        UploadHistory screen = selfRef.get();
        if (screen == null) {
            return;
        }

        // For example, a 48 px field plus 16 px padding gives 64.
        keyboardOffset = filterEdit.getHeight() +
                getResources().getDimensionPixelSize(R.dimen.generalPadding);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)scrollLayout.getLayoutParams();
        // Shrinks the bottom margin by the offset so the layout still fills down to the bottom
        // while it is translated up by it. The layout is then always slid up to hide the filter.
        params.bottomMargin -= keyboardOffset;
        scrollLayout.setLayoutParams(params);
        animateSlide(scrollLayout, keyboardOffset);
    }

    @Override
    public void onScroll(float yDiff) {

        // Clamped to [-keyboardOffset, 0]. For example, with offset 64, 0 and yDiff 30 gives -30,
        // and -30 and yDiff 100 gives -130, which is clamped to -64.
        scrollOffset -= yDiff;
        scrollOffset = Math.max(scrollOffset, -keyboardOffset);
        scrollOffset = Math.min(0, scrollOffset);

        scrollLayout.setTranslationY(scrollOffset);

    }

    @Override
    public void onHistoryFailed(String msg) {

        // Only the dialog is dismissed. The list keeps what it showed before, or the empty view if
        // nothing was loaded.
        dismissProgressAsync();
    }

}
