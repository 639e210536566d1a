/*
 * Shows a filterable, sortable list of addresses and starts the routing screen either for the
 * whole list or for the items marked as selected. Each load runs fetchAddresses on a new thread,
 * which queries AddressDatabase with the current filterText and sortOrder and posts the result
 * back to the UI thread to build a new RouteListAdapter. Sort choices arrive through
 * onSortChanged. The distance sort first checks location permission, then runs a locator whose
 * DistanceCallback methods drive a progress dialog, and it switches the order and reloads only in
 * onComplete. The filter field is hidden by sliding scrollLayout up by keyboardOffset, and
 * onScroll lets swipes reveal it within that range.
 */
package com.solmetra.psomobile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.AddressSwipeHandler.ScrollListener;
import com.solmetra.psomobile.LocationFinder.DistanceCallback;
import com.solmetra.psomobile.LocationFinder.LocatorTask;
import com.solmetra.psomobile.SortDialog.SortListener;
import com.solmetra.psomobile.SortDialog.SortOption;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.AddressDatabase.FilterType;
import com.solmetra.psomobile.data.AddressDatabase.SortOrder;
import com.solmetra.psomobile.sync.SyncBaseFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteFragment extends SyncBaseFragment implements SortListener, DistanceCallback, ScrollListener {

    /**
     * Static, so every instance shares the sort. onCreateView restores it from the bundle, and
     * onSortChanged and onComplete change it.
     */
    private static SortOrder sortOrder = SortOrder.SORT_ADDRESS;
    /**
     * The option last chosen in the sort dialog. For the distance sort it can differ from
     * sortOrder until locating completes.
     */
    private static SortOption sortOption = SortOption.SORT_ADDRESS;

    private ListView addressList;
    /**
     * Set to true before the routing screen is started for all addresses, and to false before it
     * is started for the selected ones.
     */
    public static boolean routeAll;
    private RouteListAdapter adapter;
    private ProgressDialog progressDialog;
    private LocatorTask locationRequest;
    /**
     * Cleared in onDestroyView, so adjustForKeyboard and fetchAddresses return early once the view
     * is gone.
     */
    private WeakReference<RouteFragment> selfRef;
    private AddressSwipeHandler touchHandler;

    private EditText filterEdit;
    private View scrollLayout;
    private Runnable keyboardRunnable;

    /**
     * Holds the lowercased filter text that is passed to the database query.
     */
    private String filterText = "";
    /**
     * The filter last used to trigger a load, so that only a real change in the text reloads the
     * list.
     */
    private String lastFilterText = "";

    /**
     * Current vertical translation of scrollLayout. onScroll keeps it between -keyboardOffset and
     * 0.
     */
    private float scrollOffset = 0;
    /**
     * Height of the filter field plus padding, in pixels. It stays 0 until adjustForKeyboard has
     * run.
     */
    private int keyboardOffset;

    private final OnClickListener routeAllListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            if (!checkNetwork()) {
                return;
            }

            // Counts the rows the list currently shows, so 0 or more than 25 (for example 30)
            // stops here with a toast.
            if (addressList.getAdapter().getCount() == 0) {
                AppUtils.showLongToast(getActivity(), "There are no addresses available for routing");
                return;
            } else if (addressList.getAdapter().getCount() > 25) {
                AppUtils.showLongToast(getActivity(), "Max 25 addresses can be routed at a time");
                return;
            } else {

                MainScreen.slideAnimation = true;
                routeAll = true;
                Intent intent = new Intent(getActivity(), RoutingGoogleMap.class);
                // The routing screen is started for a result with request code 301.
                startActivityForResult(intent, 301);
            }
        }
    };

    private final OnClickListener routeSelectedListener = this::routeSelected;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        selfRef = new WeakReference<>(this);

        // The static sort fields are overwritten only when the bundle actually holds them.
        // Otherwise the shared values from an earlier instance remain.
        if (savedInstanceState != null) {

            Serializable order = savedInstanceState.getSerializable("ROUTE_S1");
            if (order != null) {
                sortOrder = (SortOrder) order;
            }

            Serializable option = savedInstanceState.getSerializable("ROUTE_S2");
            if (option != null) {
                sortOption = (SortOption) option;
            }

            filterText = savedInstanceState.getString("ROUTE_S3", "");
            lastFilterText = savedInstanceState.getString("ROUTE_S4", "");
        }

        View rootView = inflater.inflate(R.layout.routescreen, container,
                false);

        setHasOptionsMenu(true);

        View b1 = rootView.findViewById(R.id.btnRouteAll);
        b1.setOnClickListener(routeAllListener);

        b1 = rootView.findViewById(R.id.btnRouteSelected);
        b1.setOnClickListener(routeSelectedListener);

        addressList = rootView.findViewById(R.id.lvAddresses);
        addressList.setItemsCanFocus(false);

        scrollLayout = rootView.findViewById(R.id.scrollLayout);
        touchHandler = new AddressSwipeHandler(getActivity(), this);
        addressList.setItemsCanFocus(false);

        // keep buttons in front
        View buttons = rootView.findViewById(R.id.layoutButtons);
        buttons.bringToFront();

        filterEdit = rootView.findViewById(R.id.edFreeFilter);

        // The restored text is set before the TextWatcher is attached, so it does not trigger a
        // load of its own. The onResume load picks it up.
        if (!filterText.isEmpty()) {
            filterEdit.setText(filterText);
        }

        // Tapping the clear icon empties the field, which fires afterTextChanged and reloads with
        // an empty filter.
        DrawableTouchListener touchListener = new DrawableTouchListener(filterEdit) {

            @Override
            public boolean onDrawableTouched(final MotionEvent event) {

                filterEdit.setText("");
                return false;
            }
        };

        filterEdit.setOnTouchListener(touchListener);

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased with Locale.US, so "Main St" and "main st" produce the same query
                // text.
                filterText = filterEdit.getText().toString().toLowerCase(Locale.US);

                Drawable x = null;
                // The clear icon appears only while there is text. setDrawable tells the touch
                // listener which drawable to detect, and null means none.
                if (!filterText.isEmpty()) {
                    x = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_close_clear_cancel);
                }

                filterEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, x, null);
                touchListener.setDrawable(x);

                // Because both strings are already lowercased, a change only in case, such as
                // "MAIN" to "main", does not reload.
                if (!lastFilterText.equalsIgnoreCase(filterText)) {

                    lastFilterText = filterText;
                    loadAddresses();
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

        filterEdit.setOnEditorActionListener(this::onSearchAction);

        return rootView;
    }

    /**
     * Hides the keyboard on the search action. It returns false so the editor still handles the
     * action itself.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {

        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            hideKeyboard();
        }

        return false;
    }

    private void checkLocationPermission() {

        // The request code 1 used here is the one onRequestPermissionsResult checks. If the
        // permission is denied, nothing further happens and sortOrder keeps its previous value.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            List<String> permissionsList = new ArrayList<>();
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);

            requestPermissions(permissionsList.toArray(new String[0]),
                    1);
        } else {

            startLocating();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] result) {

        if (1 == requestCode) {

            if (result.length > 0
                    && PackageManager.PERMISSION_GRANTED == result[0]) {
                startLocating();

            }
        }
    }

    private void startLocating() {

        // The progress dialog is shown only when the finder returns a task. Touching outside the
        // dialog cancels it, and onLocateCancelled then stops that task.
        locationRequest = LocationFinder.startLocationFinder(getActivity(), this);
        if (locationRequest != null) {

            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setMessage("Locating ...");
            progressDialog.setOnCancelListener(this::onLocateCancelled);
            progressDialog.show();
        }
    }

    private void onLocateCancelled(DialogInterface d) {

        LocationFinder.cancelLocationFinder(locationRequest);
        locationRequest = null;
    }

    @Override
    public void onComplete() {

        // Callbacks are ignored while isAdded() is false.
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(this::dismissProgress);
        locationRequest = null;

        sortOrder = SortOrder.SORT_DISTANCE;
        loadAddresses();
    }

    @Override
    public void onDistanceProgress(int progress) {

        if (!isAdded()) {
            return;
        }

        // Progress values fill the bar whose maximum onTotalCount set through showComputeProgress.
        getActivity().runOnUiThread(() -> updateProgress(progress));
    }

    @Override
    public void onTotalCount(int count) {

        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(() -> showComputeProgress(count));
    }

    /**
     * Switches the dialog from locating to computing. The total count becomes the maximum that
     * later onDistanceProgress values fill.
     */
    private void showComputeProgress(int max) {

        if (progressDialog != null) {

            progressDialog.setMessage("Computing ...");
            progressDialog.setMax(max);
        }

    }

    @Override
    public void onSortChanged(SortOption option) {

        sortOption = option;

        // Each option maps to its matching SortOrder and then reloads. SORT_DISTANCE instead
        // returns without reloading, and the reload happens in onComplete after locating. An
        // unmatched option leaves sortOrder as it was but still reloads.
        switch (option) {

            case SORT_12_DAYS:

                sortOrder = SortOrder.SORT_12;
                break;

            case SORT_35_DAYS:

                sortOrder = SortOrder.SORT_35;
                break;

            case SORT_OVER5_DAYS:

                sortOrder = SortOrder.SORT_5PLUS;
                break;

            case SORT_AGE_ASC:

                sortOrder = SortOrder.SORT_AGE_ASC;
                break;

            case SORT_AGE_DESC:

                sortOrder = SortOrder.SORT_AGE_DESC;
                break;

            case SORT_ADDRESS:

                sortOrder = SortOrder.SORT_ADDRESS;
                break;

            case SORT_CITY:
                sortOrder = SortOrder.SORT_CITY;
                break;

            case SORT_DISTANCE:

                checkLocationPermission();
                return;

            case SORT_NONE:

                sortOrder = SortOrder.SORT_NONE;
                break;

            default:
                break;
        }

        loadAddresses();
    }

    private void showKeyboard() {

        // Resets the translation so the filter field at the top of scrollLayout is visible before
        // it takes focus.
        scrollLayout.setTranslationY(0);
        filterEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(filterEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void animateSlide(final View view, final int yFrom) {

        // Moves the view from its current place to yFrom pixels higher over 200 ms. Fill-after is
        // off, so the view would snap back when the animation ends.
        TranslateAnimation scroll = new TranslateAnimation(0, 0, 0, -yFrom);
        scroll.setDuration(200);
        scroll.setFillAfter(false);

        scroll.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                // A zero-length animation replaces the finished one, and the real translationY is
                // then set to -yFrom, so the view stays in place without a visible jump.
                TranslateAnimation cancel = new TranslateAnimation(0, 0, 0, 0);
                cancel.setDuration(0);
                cancel.setFillAfter(false);

                view.startAnimation(cancel);
                view.setTranslationY(-yFrom);

                // Subtracts rather than assigns, so with scrollOffset 0 and yFrom 64 it becomes
                // -64.
                scrollOffset -= yFrom;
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

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        }
        filterEdit.clearFocus();
        // Slides the layout up by keyboardOffset so the filter field is hidden again.
        animateSlide(scrollLayout, keyboardOffset);
    }

    private void adjustForKeyboard() {

        RouteFragment fragment = selfRef.get();
        if (fragment == null) {
            return;
        }

        // For example, a 48 px field plus 16 px padding gives an offset of 64.
        keyboardOffset = filterEdit.getHeight() +
                fragment.getActivity().getResources().getDimensionPixelSize(R.dimen.generalPadding);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollLayout.getLayoutParams();
        // Pulls the bottom margin in by the same offset, so the layout still reaches the bottom
        // while it is translated up by that amount.
        params.bottomMargin -= keyboardOffset;
        scrollLayout.setLayoutParams(params);

        // The slide is skipped if the user has already focused the filter, so the field stays
        // visible while they type.
        if (!filterEdit.hasFocus()) {
            animateSlide(scrollLayout, keyboardOffset);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.btnSort) {

            showSortDialog();
            return true;

        } else if (id == R.id.btnSync) {

            SyncHelper.startSync(getActivity());
            return true;

        } else if (id == R.id.btnSearch) {

            toggleSearch();
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {

        // Cancels any running locator and removes the dialog, so late callbacks find no dialog and
        // isAdded() false.
        touchHandler = null;
        selfRef.clear();
        LocationFinder.cancelLocationFinder(locationRequest);
        locationRequest = null;
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Runs one second later, once the filter field has a laid-out height. onStop() removes it if
        // it has not run yet.
        keyboardRunnable = this::adjustForKeyboard;
        filterEdit.postDelayed(keyboardRunnable, 1000);
    }

    private void toggleSearch() {

        if (filterEdit.hasFocus()) {

            // hide
            hideKeyboard();
        } else {

            // show
            showKeyboard();
        }
    }

    /**
     * Each call starts a fresh thread, so quick successive changes can run several queries at
     * once.
     */
    private void loadAddresses() {
        new Thread(this::fetchAddresses).start();
    }

    private void fetchAddresses() {

        RouteFragment fragment = selfRef.get();
        // The fragment can detach while this runs, so the activity is read once.
        Activity activity = getActivity();
        if (fragment == null || activity == null) {
            return;
        }

        AddressDatabase addrDb = AddressDatabase.getInstance(activity);

        // Reads filterText and sortOrder at the moment of the query, on this worker thread.
        final List addresses = addrDb.getAddresses(filterText,
                FilterType.FILTER_ALL, sortOrder);

        activity.runOnUiThread(() -> showAddresses(addresses));
    }

    private void showAddresses(List addresses) {

        // The fragment may have detached between the query and this posted call.
        if (!isAdded()) {
            return;
        }

        adapter = new RouteListAdapter(this, addresses);
        addressList.setAdapter(adapter);
    }

    private void showSortDialog() {

        SortDialog dlg = SortDialog.newInstance(sortOption, this);
        dlg.show(getParentFragmentManager(), "dialog");

    }

    private void updateProgress(int progress) {

        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    private void dismissProgress() {

        if (progressDialog != null) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Routes a single address by its id, passed as the FIXED_ADDRESS_ID extra. It checks the
     * network but does not check the list size.
     */
    public void routeFixedAddress(int id) {

        if (!checkNetwork()){
            return;
        }

        MainScreen.slideAnimation = true;
        Intent intent = new Intent(getActivity(), RoutingGoogleMap.class);

        intent.putExtra("FIXED_ADDRESS_ID", id);
        startActivity(intent);
    }

    private void routeSelected(View v) {

        if (!checkNetwork()) {
            return;
        }

        // An item counts as selected when its isSelected flag is set. Between 1 and 25 selected items
        // are required.
        int selectedCount = 0;
        boolean needsRouting = false;

        // Counts over the static RouteListAdapter.routeItems. For example, 26 selected items stops
        // with the maximum toast, and 0 stops with the select-one toast.
        for (RequestState a : RouteListAdapter.routeItems) {
            if (a.isSelected) {
                ++selectedCount;
                needsRouting = true;
            }
        }

        if (selectedCount > 25)
        {
            AppUtils.showLongToast(getActivity(), "Max 25 addresses can be routed at a time");
            return;
        }

        if (!needsRouting) {
            AppUtils.showLongToast(getActivity(), "Please select at least one address");
            return;
        }

        MainScreen.slideAnimation = true;
        // Tells the routing screen to use the selected items rather than all of them.
        routeAll = false;
        Intent intent = new Intent(getActivity(), RoutingGoogleMap.class);
        startActivity(intent);
    }

    private boolean checkNetwork() {

        if (!AppUtils.isNetworkConnected(getActivity())) {

            Toast.makeText(getActivity(), "No network connection", Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                             MenuInflater inflater) {

        /* Inflate menu */
        inflater.inflate(R.menu.routescreen_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void performSync() {
        // Runs the query directly on the caller's thread instead of going through loadAddresses.
        fetchAddresses();
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {

        // Forwards touches to the swipe handler with no view. The handler is null after
        // onDestroyView, so touches are then ignored.
        if (touchHandler != null) {
            touchHandler.onTouch(null, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects database changes made by other screens.
        loadAddresses();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These keys must match those read back in onCreateView.
        outState.putSerializable("ROUTE_S1", sortOrder);
        outState.putSerializable("ROUTE_S2", sortOption);
        outState.putString("ROUTE_S3", filterText);
        outState.putString("ROUTE_S4", lastFilterText);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {

        if (filterEdit != null) {

            filterEdit.removeCallbacks(keyboardRunnable);
        }
        super.onStop();
    }

    @Override
    public void onScroll(float yDiff) {

        // A drag of yDiff moves the layout the other way, clamped to [-keyboardOffset, 0]. For
        // example, with offset 64, -10 and yDiff 100 gives -110, which is clamped to -64; then -64
        // and yDiff -200 gives 136, which is clamped to 0.
        scrollOffset -= yDiff;
        scrollOffset = Math.max(scrollOffset, -keyboardOffset);
        scrollOffset = Math.min(0, scrollOffset);

        scrollLayout.setTranslationY(scrollOffset);
    }
}
