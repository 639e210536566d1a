package com.solmetra.psomobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.sync.SyncBaseFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The work screen allows the staff to search address list for an address to work on.
 */
public class WorkScreen extends SyncBaseFragment
        implements SortDialog.SortListener, LocationFinder.DistanceCallback,
        AttemptMenuController.AttemptMenuHost, AddressSwipeHandler.ScrollListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView. Each must stay
     * unique, and keys must match in both places or state is lost.
     */
    private static final String KEY_FILTER_TYPE = "WORK_F1";
    private static final String KEY_SORT_ORDER = "WORK_S1";
    private static final String KEY_SORT_OPTION = "WORK_S2";
    private static final String KEY_FILTER_TEXT = "WORK_S3";
    private static final String KEY_LAST_TEXT = "WORK_F4";
    private static final String KEY_ADDRESS_ID = "WORK_S4";
    private static final String KEY_ATTEMPT_PENDING = "WORK_S5";

    /**
     * These are static, so they outlive the fragment and are shared by every instance. A saved
     * bundle restored in onCreateView overrides them.
     */
    public static AddressDatabase.FilterType filterType = AddressDatabase.FilterType.FILTER_ALL;
    private static AddressDatabase.SortOrder sortType = AddressDatabase.SortOrder.SORT_ADDRESS;
    private static SortDialog.SortOption sortOption = SortDialog.SortOption.SORT_ADDRESS;
    /**
     * -1 means no operation is waiting. onCreateView consumes a set value once, resets it to -1,
     * and opens the activate screen.
     */
    public static int pendingAddressId = -1;
    /**
     * Runs the address queries one at a time, in the order they were asked for.
     */
    private static final ExecutorService listLoader = Executors.newSingleThreadExecutor();

    private String filterText = "";
    private String lastFilterText = "";
    private EditText freeFilterEdit;
    private ListView addressList;
    private int addressId;
    private Button savedAttemptsButton;
    private Button allButton;
    private Button corporateButton;
    private View scrollLayout;
    private boolean attemptPending;

    private ProgressDialog prog;
    private LocationFinder.LocatorTask locFinder;

    /**
     * Cleared in onDestroyView so that late callbacks, such as showCursor and adjustForKeyboard,
     * see null and do nothing.
     */
    private WeakReference<WorkScreen> activityRef;
    private AddressDatabase database;
    private AddressSwipeHandler swipeHandler;
    private AttemptMenuController attemptsController;
    private int panelHeight;
    /**
     * Current vertical offset of scrollLayout, kept between -panelHeight and 0 by onScroll.
     */
    private float translationY = 0;
    private Runnable keyboardRunnable;

    /**
     * Dismisses the progress dialog (if it exists).
     */
    private void dismissProg() {
        if (null != prog) {
            if (prog.isShowing()) {
                prog.dismiss();
            }

            prog = null;
        }
    }

    @SuppressWarnings("UnusedParameters")
    private void onSavedAttemptsClicked(View v) {
        applyFilter(AddressDatabase.FilterType.FILTER_OPEN_ATTEMPTS);
    }

    @SuppressWarnings("UnusedParameters")
    private void onAllClicked(View v) {
        applyFilter(AddressDatabase.FilterType.FILTER_ALL);
    }

    @SuppressWarnings("UnusedParameters")
    private void onCorporateClicked(View v) {
        applyFilter(AddressDatabase.FilterType.FILTER_CORPORATE);
    }

    /**
     * Runs once after the layout has settled: measures the search panel and, unless the search
     * box has focus, slides the address list up over it.
     */
    private void adjustForKeyboard() {
        final WorkScreen activity = activityRef.get();

        if (null == activity) {
            return;
        }

        // The panel height is the search box plus the generalPadding dimension. A 120 px box with
        // 16 px padding gives 136, so the margin grows by 136 and the list then slides up by 136.
        panelHeight = freeFilterEdit.getHeight() +
                activity.getActivity().getResources().getDimensionPixelSize(R.dimen.generalPadding);

        // extend the scroll layout by the height of the search panel
        ViewGroup.MarginLayoutParams lpItems = (ViewGroup.MarginLayoutParams) scrollLayout
                .getLayoutParams();
        // A negative bottom margin lets the scroll layout reach past the bottom by the panel
        // height. The upward slide then covers the search panel without leaving a gap.
        lpItems.bottomMargin -= panelHeight;
        scrollLayout.setLayoutParams(lpItems);

        // While the search box has focus the panel stays visible, so the field being typed into is
        // not covered.
        if (!freeFilterEdit.hasFocus()) {
            slideView(scrollLayout, panelHeight);
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's search key closes the search and empties the filter. Returning false
        // leaves the default handling in place.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            clearSearch();
        }

        return false;
    }

    /**
     * Called when the user pressed the 'Settings' button on the location services dialog.
     *
     * @param dialog Dialog reference.
     * @param id     Ignored.
     */
    private void onLocationSettings(DialogInterface dialog,
                                    @SuppressWarnings("UnusedParameters") int id) {
        dialog.dismiss();

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Called when the user presses Cancel on the Location Finder dialog.
     *
     * @param dialog Dialog reference.
     */
    private void onLocatorCancel(DialogInterface dialog) {
        LocationFinder.cancelLocationFinder(locFinder);
        locFinder = null;
    }

    /**
     * Called when the task for fetching the data is done.
     *
     * @param search Loaded cursor.
     */
    private void showCursor(Cursor search) {
        final WorkScreen actMain = activityRef.get();

        if (null != actMain) {
            AddressListAdapter adapter = ((AddressListAdapter) addressList.getAdapter());
            boolean adapterWasNull = false;

            if (null == adapter) {
                adapter = new AddressListAdapter(actMain, search);
                adapterWasNull = true;
            }

            // If this check fails, the new cursor has no owner, so it is closed here instead of
            // being handed to the list.
            if (!isAdded()) {
                // we're not connected to the activity anymore
                search.close();
                return;
            }

            if (adapterWasNull) {
                addressList.setAdapter(adapter);
            } else {
                adapter.changeCursor(search);
            }
        }
    }

    private void reloadList() {
        // The address query runs off the UI thread. The result comes back through runOnUiThread in
        // loadCursor. Queries run in turn, so the cursor of the latest one is shown last.
        listLoader.execute(this::loadCursor);
    }

    /**
     * Begins the picture taking process if the location provider is available.
     */
    private void startCameraCapture() {
        final LocationManager manager = (LocationManager) requireContext()
                .getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getProviders(true);

        // Capture needs the GPS or network provider enabled. Otherwise the user is offered the
        // location settings and nothing starts.
        if (!providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder build = new AlertDialog.Builder(requireContext(), AlertDialog.THEME_HOLO_LIGHT);
            build.setTitle("No location provider").
                    setMessage("To continue, you must enable the location services");
            build.setPositiveButton("Settings", this::onLocationSettings)
                    .setNegativeButton("Dismiss", null).show();
            return;
        }

        final Intent intent = new Intent(getActivity(), CameraCapture.class);
        intent.putExtra("ADDRESS_ID", addressId);

        // Matched by request code 12345 in onActivityResult.
        startActivityForResult(intent, 12345);
    }

    /**
     * Starts the process of computing the distances.
     */
    private void startLocating() {
        // A null result means locating did not start, so no dialog is shown. Progress then arrives
        // through onTotalCount and onDistanceProgress, and onComplete closes the dialog.
        locFinder = LocationFinder.startLocationFinder(getActivity(), this);

        if (null != locFinder) {
            // show a progress dialog
            prog = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prog.setIndeterminate(false);
            prog.setCanceledOnTouchOutside(true);
            prog.setMessage("Locating ...");
            // Cancelling, including a touch outside, stops the locator through onLocatorCancel.
            prog.setOnCancelListener(this::onLocatorCancel);
            prog.show();
        }
    }

    /**
     * Shows the virtual keyboard for searching an address.
     */
    private void showKeyboard() {
        // The list is moved back to 0 so the search panel is visible before the box takes focus.
        scrollLayout.setTranslationY(0);
        translationY = 0;
        freeFilterEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);

        if (null != imm) {
            imm.showSoftInput(freeFilterEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void slideView(final View view, final int amount) {
        // Moves the view up by amount over 200 ms. fillAfter is false, so the animated offset is
        // dropped at the end and must be replaced by a real translation.
        final TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -amount);
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A zero-length, zero-offset animation replaces the finished one so the view does
                // not flicker back before setTranslationY applies.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
                anim.setDuration(0);
                anim.setFillAfter(false);
                view.startAnimation(anim);
                view.setTranslationY(-amount);
                // Keeps translationY in step with the slide. For example, amount 136 gives
                // -136, which is the lower clamp used by onScroll.
                translationY = -amount;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animation);
    }

    /**
     * Checks if we have the required permission for locating the user.
     */
    @SuppressWarnings("ConstantConditions")
    private void checkLocationPermission() {
        if (null == activityRef.get()) {
            return;
        }

        // Request code 1 asks only for fine location. It is answered in
        // onRequestPermissionsResult, which starts locating on grant.
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
        } else {
            startLocating();
        }
    }

    private void showSortDialog() {
        if (!isAdded()) {
            return;
        }

        SortDialog dlg = SortDialog.newInstance(sortOption, this);
        dlg.show(getParentFragmentManager(), "dialog");
    }

    private void toggleSearch() {
        if (freeFilterEdit.hasFocus()) {
            clearSearch();
        } else {
            showKeyboard();
        }
    }

    private void loadCursor() {
        Cursor search = database.getAddressesCursor(filterText, filterType, sortType);
        @SuppressWarnings("UnusedAssignment") int count = search.getCount();
        Activity activity = getActivity();

        // The cursor is passed to showCursor on the UI thread. With no activity it is closed here,
        // since nothing else would take it.
        if (null != activity) {
            activity.runOnUiThread(() -> showCursor(search));
        } else {
            search.close();
        }
    }

    /**
     * Determines if the network is accessible.
     *
     * @return True if connected to a network, false otherwise.
     */
    private boolean checkNetwork() {
        if (!AppUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * The stored filter is static, so it carries over when the fragment is recreated. onResume
     * reapplies it.
     */
    private void applyFilter(AddressDatabase.FilterType filter) {
        filterType = filter;

        switch (filterType) {
            // The selected tab is white, bold and underlined. The other tabs are #EEEEEE, normal
            // weight and not underlined.
            case FILTER_ALL:
                savedAttemptsButton.setTextColor(Color.parseColor("#EEEEEE"));
                savedAttemptsButton.setTypeface(null, Typeface.NORMAL);
                savedAttemptsButton.setPaintFlags(
                        savedAttemptsButton.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                allButton.setTextColor(Color.WHITE);
                allButton.setTypeface(null, Typeface.BOLD);
                allButton.setPaintFlags(savedAttemptsButton.getPaintFlags() | Paint
                        .UNDERLINE_TEXT_FLAG);

                corporateButton.setTextColor(Color.parseColor("#EEEEEE"));
                corporateButton.setTypeface(null, Typeface.NORMAL);
                corporateButton.setPaintFlags(savedAttemptsButton.getPaintFlags() &
                        ~Paint.UNDERLINE_TEXT_FLAG);
                break;

            // These filters have no tab, so all three buttons are shown unselected.
            case FILTER_EXPEDITES:
            case FILTER_NEW:
                savedAttemptsButton.setTextColor(Color.parseColor("#EEEEEE"));
                savedAttemptsButton.setTypeface(null, Typeface.NORMAL);
                savedAttemptsButton.setPaintFlags(
                        savedAttemptsButton.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                allButton.setTextColor(Color.parseColor("#EEEEEE"));
                allButton.setTypeface(null, Typeface.NORMAL);
                allButton.setPaintFlags(savedAttemptsButton.getPaintFlags() &
                        ~Paint.UNDERLINE_TEXT_FLAG);

                corporateButton.setTextColor(Color.parseColor("#EEEEEE"));
                corporateButton.setTypeface(null, Typeface.NORMAL);
                corporateButton.setPaintFlags(savedAttemptsButton.getPaintFlags() &
                        ~Paint.UNDERLINE_TEXT_FLAG);
                break;

            case FILTER_OPEN_ATTEMPTS:
                savedAttemptsButton.setTextColor(Color.WHITE);
                savedAttemptsButton.setTypeface(null, Typeface.BOLD);
                savedAttemptsButton.setPaintFlags(savedAttemptsButton.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);

                allButton.setTextColor(Color.parseColor("#EEEEEE"));
                allButton.setTypeface(null, Typeface.NORMAL);
                allButton.setPaintFlags(savedAttemptsButton.getPaintFlags() &
                        ~Paint.UNDERLINE_TEXT_FLAG);

                corporateButton.setTextColor(Color.parseColor("#EEEEEE"));
                corporateButton.setTypeface(null, Typeface.NORMAL);
                corporateButton.setPaintFlags(savedAttemptsButton.getPaintFlags() &
                        ~Paint.UNDERLINE_TEXT_FLAG);
                break;

            case FILTER_CORPORATE:
                savedAttemptsButton.setTextColor(Color.parseColor("#EEEEEE"));
                savedAttemptsButton.setTypeface(null, Typeface.NORMAL);
                savedAttemptsButton.setPaintFlags(
                        savedAttemptsButton.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                allButton.setTextColor(Color.parseColor("#EEEEEE"));
                allButton.setTypeface(null, Typeface.NORMAL);
                allButton.setPaintFlags(savedAttemptsButton.getPaintFlags() &
                        ~Paint.UNDERLINE_TEXT_FLAG);

                corporateButton.setTextColor(Color.WHITE);
                corporateButton.setTypeface(null, Typeface.BOLD);
                corporateButton.setPaintFlags(savedAttemptsButton.getPaintFlags() |
                        Paint.UNDERLINE_TEXT_FLAG);
                break;
        }

        // Switching filters drops any search text and reloads the list with the new filter.
        clearSearch();
        reloadList();
    }

    /**
     * Removes the keyboard from the display and clears the search text.
     */
    private void clearSearch() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);

        if (null != imm) {
            imm.hideSoftInputFromWindow(freeFilterEdit.getWindowToken(), 0);
        }

        filterText = "";
        lastFilterText = "";
        freeFilterEdit.setText("");
        freeFilterEdit.clearFocus();

        // Slides the list back up over the search panel once the search ends.
        slideView(scrollLayout, panelHeight);
    }

    /**
     * Sets up the progress dialog for computing.  If the progress dialog has been cleared, this
     * does nothing.
     *
     * @param total Total number of items to process.
     */
    private void setProgressMax(int total) {
        if (null != prog) {
            prog.setMessage("Computing ...");
            prog.setMax(total);
        }
    }

    /**
     * Updates the progress dialog value.  If the progress dialog has been cleared, this does
     * nothing.
     *
     * @param progress Progress value.
     */
    private void setProgressValue(int progress) {
        if (null != prog) {
            prog.setProgress(progress);
        }
    }

    @Override
    public void onTotalCount(final int total) {
        if (!isAdded()) {
            // we're not connected to it
            return;
        }

        // The dialog is updated on the UI thread. The lambda captures total because the call runs
        // later.
        getActivity().runOnUiThread(() -> setProgressMax(total));
    }

    @Override
    public void capturePhotos() {
        // Camera and fine location are both required before capture. Missing ones are requested
        // together under request code 0, which is answered in onRequestPermissionsResult.
        final List<String> listPermissionsNeeded = new ArrayList<>();

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (listPermissionsNeeded.isEmpty()) {
            // we already have the ones we need
            startCameraCapture();
        } else {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
        }
    }

    @Override
    public void onScroll(float dist) {
        // Positive dist pushes the list up. The offset is clamped to [-panelHeight, 0]. With
        // panelHeight 136: from -100, dist 50 gives -150, clamped to -136; dist -200 gives 100,
        // clamped to 0.
        translationY = translationY - dist;
        translationY = Math.max(translationY, -panelHeight);
        translationY = Math.min(0, translationY);

        scrollLayout.setTranslationY(translationY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        keyboardRunnable = this::adjustForKeyboard;
        // The one-second delay lets the layout measure the search box before its height is read.
        // The pending run is removed again in onStop.
        freeFilterEdit.postDelayed(keyboardRunnable, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 12345 comes from startCameraCapture, where result code 1 starts an attempt. If no
        // ATTEMPT_DATE extra is present, the current time is used.
        if (requestCode == 12345) {
            if (Activity.RESULT_FIRST_USER == resultCode) {
                Date now = new Date();
                now.setTime(data.getLongExtra("ATTEMPT_DATE", now.getTime()));
                attemptsController.startAttemptAt(now);
            }
        } else if (requestCode == 12346) {
            // attemptPending is true only when navigateTo was called with requestId -1. It is
            // reset before the result is read, so it is consumed once.
            if (attemptPending) {
                attemptPending = false;
                if (null != data) {
                    Bundle extras = data.getExtras();
                    if (null != extras && extras.containsKey("START_NEW_ATTEMPT")) {
                        // If the result carries no ADDRESS_ID, addressId becomes -1.
                        addressId = extras.getInt("ADDRESS_ID", -1);
                        attemptsController.selectAttemptFromValue(addressId);
                    }
                }
            } else {
                boolean skipAttemptMenu = false;

                if (null != data) {
                    // Without result data the attempt menu is shown as usual.
                    skipAttemptMenu = data.getBooleanExtra("SKIP_ATTEMPT_MENU", false);
                }

                attemptsController.saveAttempt(skipAttemptMenu);
            }
        }
    }

    @Override
    public void onSortChanged(SortDialog.SortOption option) {
        sortOption = option;

        // determine what to sort by
        switch (sortOption) {
            case SORT_NONE:
                sortType = AddressDatabase.SortOrder.SORT_NONE;
                break;
            case SORT_AGE_ASC:
                sortType = AddressDatabase.SortOrder.SORT_AGE_ASC;
                break;
            case SORT_AGE_DESC:
                sortType = AddressDatabase.SortOrder.SORT_AGE_DESC;
                break;
            case SORT_CITY:
                sortType = AddressDatabase.SortOrder.SORT_CITY;
                break;
            case SORT_OVER5_DAYS:
                sortType = AddressDatabase.SortOrder.SORT_5PLUS;
                break;
            // Distance sorting does not reload here. sortType switches to SORT_DISTANCE only in
            // onComplete, after locating finishes.
            case SORT_DISTANCE:
                checkLocationPermission();
                return;
            case SORT_ADDRESS:
                sortType = AddressDatabase.SortOrder.SORT_ADDRESS;
                break;
            case SORT_12_DAYS:
                sortType = AddressDatabase.SortOrder.SORT_12;
                break;
            case SORT_35_DAYS:
                sortType = AddressDatabase.SortOrder.SORT_35;
                break;
        }

        reloadList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.workscreen_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityRef = new WeakReference<>(this);
        database = AddressDatabase.getInstance(getActivity());
        attemptsController = new AttemptMenuController(this);

        // Values from the saved bundle take precedence over the static defaults and the current
        // fields.
        if (null != savedInstanceState) {
            Serializable objFilterType = savedInstanceState.getSerializable(KEY_FILTER_TYPE);
            if (null != objFilterType) {
                filterType = (AddressDatabase.FilterType) objFilterType;
            }

            Serializable objSortType = savedInstanceState.getSerializable(KEY_SORT_ORDER);
            if (null != objSortType) {
                sortType = (AddressDatabase.SortOrder) objSortType;
            }

            Serializable objSortOption = savedInstanceState.getSerializable(KEY_SORT_OPTION);
            if (null != objSortOption) {
                sortOption = (SortDialog.SortOption) objSortOption;
            }

            filterText = savedInstanceState.getString(KEY_FILTER_TEXT, "");
            lastFilterText = savedInstanceState.getString(KEY_LAST_TEXT, "");

            // -1 stands for no address.
            addressId = savedInstanceState.getInt(KEY_ADDRESS_ID, -1);
            attemptPending = savedInstanceState.getBoolean(KEY_ATTEMPT_PENDING);

            attemptsController.restoreState(savedInstanceState);
        }

        // NOTE: We need to set the hasOptionsMenu or onCreateOptionsMenu won't be called
        setHasOptionsMenu(true);

        // display the work screen
        final View layout = inflater.inflate(R.layout.workscreen, container, false);
        addressList = (ListView) layout.findViewById(R.id.lvAddresses);
        scrollLayout = layout.findViewById(R.id.scrollLayout);
        swipeHandler = new AddressSwipeHandler(getActivity(), this);

        addressList.setItemsCanFocus(false);

        // the parent of the scroll view needs to be in front
        layout.findViewById(R.id.layoutButtons).bringToFront();

        // setup a fancy on touch for the free text (text and clear icon)
        freeFilterEdit = (EditText) layout.findViewById(R.id.edFreeFilter);

        final DrawableTouchListener touchListener = new DrawableTouchListener(freeFilterEdit) {
            @Override
            public boolean onDrawableTouched(MotionEvent event) {
                // clear the search box
                freeFilterEdit.setText("");
                // Returning false lets the EditText still process the touch after clearing.
                return false;
            }
        };

        freeFilterEdit.setOnTouchListener(touchListener);
        freeFilterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased with Locale.US, so the filter text does not depend on the device
                // locale.
                filterText = freeFilterEdit.getText().toString().toLowerCase(Locale.US);

                Drawable upDX = null;

                // The clear icon appears only while there is text. The touch listener gets the
                // same drawable so its hit area matches what is drawn.
                if (!filterText.isEmpty()) {
                    upDX = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_close_clear_cancel);
                }

                freeFilterEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, upDX, null);

                touchListener.setDrawable(upDX);

                // cause a new query to be done
                if (!lastFilterText.equalsIgnoreCase(filterText)) {
                    lastFilterText = filterText;
                    reloadList();
                }
            }
        });

        freeFilterEdit.setOnEditorActionListener((v, actionId, event) ->
                onEditorAction(v, actionId, event));

        savedAttemptsButton = (Button) layout.findViewById(R.id.btnWork_SavedAttempts);
        allButton = (Button) layout.findViewById(R.id.btnWork_All);
        corporateButton = (Button) layout.findViewById(R.id.btnWork_Corporate);

        savedAttemptsButton.setOnClickListener(onSavedAttemptsClick);
        allButton.setOnClickListener(onAllClick);
        corporateButton.setOnClickListener(onCorporateClick);

        // The pending address is reset before navigating so it opens only once.
        if (-1 != pendingAddressId) {
            attemptsController.setSelectedId(pendingAddressId);
            addressId = pendingAddressId;
            pendingAddressId = -1;
            navigateTo(-1, null);
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        attemptsController.dismissDialogs();
        super.onDestroy();
    }

    public void onAddressSelected(ServiceAddress address) {
        addressId = address.id;
        attemptsController.selectAttempt(addressId);
    }

    @Override
    public void onDestroyView() {
        swipeHandler = null;
        // After this, activityRef.get() returns null for any callback still running.
        activityRef.clear();
        super.onDestroyView();
    }

    public void openStaticMap(int addressId) {
        if (!checkNetwork()) {
            return;
        }

        MainScreen.slideAnimation = true;
        Intent intent = new Intent(getActivity().getApplicationContext(), StaticGoogleMap.class);
        intent.putExtra("ADDRESS_ID", addressId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btnSearch:
                toggleSearch();
                return true;

            case R.id.btnSort:
                showSortDialog();
                return true;

            case R.id.btnSync:
                SyncHelper.startSync(getActivity());
                return true;

            default:
                break;
        }

        return false;
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        // swipeHandler is null once onDestroyView has run, so late touches are ignored.
        if (null != swipeHandler) {
            swipeHandler.onTouch(null, event);
        }
    }

    @Override
    public void showAttemptHistory(int addressId) {
        Intent intent = new Intent(getActivity(), AttemptHistoryScreen.class);
        intent.putExtra("ADDRESS_ID", addressId);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 0 comes from capturePhotos and needs every permission granted. Empty arrays, as
        // from a cancelled request, count as a denial.
        if (0 == requestCode) {
            boolean permitsGranted = permissions.length > 0 && grantResults.length > 0;

            for (int grant : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != grant) {
                    permitsGranted = false;
                    break;
                }
            }

            // check if necessary permissions were granted
            if (!permitsGranted) {
                // we can't show the camera
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("PSO Mobile").setIcon(R.drawable.ic_launcher);
                builder.setMessage("In order to use this application, you must grant it the" +
                        " required privileges when asked");
                builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
                        dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                startCameraCapture();
            }
        } else if (1 == requestCode && grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            startLocating();
        }
    }

    @Override
    public void performSync() {
        loadCursor();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyFilter(filterType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_FILTER_TYPE, filterType);
        outState.putSerializable(KEY_SORT_ORDER, sortType);
        outState.putSerializable(KEY_SORT_OPTION, sortOption);
        outState.putString(KEY_FILTER_TEXT, filterText);
        outState.putString(KEY_LAST_TEXT, lastFilterText);

        outState.putInt(KEY_ADDRESS_ID, addressId);
        outState.putBoolean(KEY_ATTEMPT_PENDING, attemptPending);

        attemptsController.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (null != freeFilterEdit) {
            // Drops the delayed panel adjustment if it has not run yet. freeFilterEdit is null if
            // the view was never created.
            freeFilterEdit.removeCallbacks(keyboardRunnable);
        }

        super.onStop();
    }

    @Override
    public void onAttemptFinished() {
        reloadList();
    }

    @Override
    public void onComplete() {
        if (!isAdded()) {
            return;
        }

        // The dialog is dismissed on the UI thread. Clearing locFinder keeps a later cancel from
        // stopping a finished locator.
        getActivity().runOnUiThread(this::dismissProg);
        locFinder = null;

        // re-sort the list
        sortType = AddressDatabase.SortOrder.SORT_DISTANCE;
        reloadList();
    }

    @Override
    public void navigateTo(int requestId, ArrayList<Integer> defendants) {
        // requestId -1 marks a pending attempt whose result, returned with code 12346, selects the
        // new attempt in onActivityResult.
        attemptPending = -1 == requestId;

        Intent intent = new Intent(getActivity(), ActivateScreenActivity.class);
        intent.putExtra("ADDRESS_ID", addressId);
        intent.putExtra("NEXT_OPERATION", requestId);
        intent.putIntegerArrayListExtra("PRESELECTED_DEFENDANTS", defendants);
        startActivityForResult(intent, 12346);
    }

    @Override
    public void onDistanceProgress(final int progress) {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(() -> setProgressValue(progress));
    }

    /**
     * Fields initialised at construction; onCreateView attaches them to the three filter buttons.
     */
    private final View.OnClickListener onSavedAttemptsClick = this::onSavedAttemptsClicked;
    private final View.OnClickListener onAllClick = this::onAllClicked;
    private final View.OnClickListener onCorporateClick = this::onCorporateClicked;
}
