package com.solmetra.psomobile;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solmetra.psomobile.animation.FlipAnimationHelper;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.preferences.SettingsScreen;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.sync.SyncBaseFragment;

import java.util.List;

/**
 * Hosts one content fragment under the tag "mainFragment_1" and swaps it by drawer position.
 * Positions 0 to 3 are tabs and 4 opens settings, matching the order of menuItems.
 */
public class MainScreen extends FragmentActivity implements MessagesFragment.UnreadCountListener {
	private CharSequence originalTitle;
	private CharSequence currentTitle;
	private DrawerListAdapter menuAdapter;
	private DrawerLayout drawerLayout;
	private View drawerView;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerItem[] menuItems;
	private int currentTab = -1;
	private FragmentManager fragmentManager;

	/**
	 * These are static, so they outlive this instance. Each is also saved in the bundle and
	 * consumed once in onResume.
	 */
	public static boolean slideAnimation = false;
	public static boolean flipAnimation = false;

	private void startMonitoringAndSync() {
		if (SessionState.isContinuousProximityAlerts()) {
			AddressDatabase db = AddressDatabase.getInstance(this);
			// A null query with FILTER_ALL and SORT_NONE means every stored address is monitored.
			List<ServiceAddress> addresses = db.getAddresses(null, AddressDatabase.FilterType.FILTER_ALL, AddressDatabase.SortOrder.SORT_NONE);
			PsoApplication.startProximityMonitoring(addresses, false);
		}
		PsoApplication.scheduleSyncTask(this);
	}

	private void openPrivacyPolicy(View v) {
		String url = "http://www.company.example/files/MobilePrivacyPolicy.pdf";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private class DrawerItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions 0 to 3 replace the content fragment. If the current fragment is already that type,
	 * this returns early, so it is not recreated. Position 4 starts SettingsScreen and leaves
	 * currentTab alone. Any other position is ignored.
	 */
	protected void selectItem(int position) {
		SyncBaseFragment fragment;
		SyncBaseFragment currentFragment = (SyncBaseFragment) fragmentManager.findFragmentByTag("mainFragment_1");
		switch(position) {
			case 0:
				if (currentFragment instanceof HomeFragment) return;
				fragment = new HomeFragment();
				break;
			case 1:
				if (currentFragment instanceof MessagesFragment) return;
				fragment = new MessagesFragment();
				break;
			case 2:
				if (currentFragment instanceof WorkScreen) return;
				fragment = new WorkScreen();
				break;
			case 3:
				if (currentFragment instanceof RouteFragment) return;
				fragment = new RouteFragment();
				break;
			case 4:
				Intent i = new Intent(this, SettingsScreen.class);
				startActivity(i);
				overridePendingTransition(R.anim.slidein_right,R.anim.slideout_left);
				// Moves the check back to the tab that is still shown, since settings is a
				// separate activity and not a tab.
				drawerList.setSelection(currentTab);
				drawerList.setItemChecked(currentTab, true);
				drawerLayout.closeDrawer(drawerView);
				return;
			default:
				return;
		}

		// currentTab is set before the finishing check, so the saved tab follows the choice even
		// when no transaction runs.
		currentTab = position;

		if (isFinishing()) return;

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		// The same tag must be used here as in the lookups in this method and in
		// dispatchTouchEvent.
		ft.replace(R.id.content_frame, fragment, "mainFragment_1");
		ft.commit();

		drawerList.setItemChecked(position, true);
		setTitle(menuItems[position].title);
		drawerLayout.closeDrawer(drawerView);
	}

	// When using the ActionBarDrawerToggle, you must call it during
	// onPostCreate() and onConfigurationChanged()...
		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
		// Runs on every creation. Proximity monitoring starts only if SessionState.isContinuousProximityAlerts(),
		// while the sync schedule is rebuilt every time.
		startMonitoringAndSync();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			if(!drawerLayout.isDrawerOpen(drawerView)){
				drawerLayout.openDrawer(drawerView);
			}else{
				drawerLayout.closeDrawer(drawerView);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		fragmentManager = getSupportFragmentManager();

		int current = 0;

		if (savedInstanceState != null) {
			// A bundle without the key yields 0 (Home). The restored fragment keeps its tag, so
			// the instanceof check in selectItem stops it from being replaced.
			currentTab = savedInstanceState.getInt("CURRENT_TAB");
			current = currentTab;
			slideAnimation = savedInstanceState.getBoolean("ANIM_ONE");
			flipAnimation = savedInstanceState.getBoolean("ANIM_TWO");
		}
		else {
			currentTab = -1;
		}

		findViewById(R.id.privacyPolicyLink).setOnClickListener(v -> openPrivacyPolicy(v));

		// Drawer menu entries
		menuItems = new DrawerItem[]
		{
			new DrawerItem("Home", R.drawable.home_icon, ""),
			new DrawerItem("Messages", R.drawable.messages_icon, ""),
			new DrawerItem("Work", R.drawable.work_icon, ""),
			new DrawerItem("Route", R.drawable.route_icon, ""),
			new DrawerItem("Settings", R.drawable.settings_icon, "")
		};

		originalTitle = currentTitle = getTitle();
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.drawerLayout);
		drawerList = findViewById(R.id.drawerList);

		// Set a custom shadow that overlays the main content when the drawer opens
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Set the adapter for the list view
		this.menuAdapter = new DrawerListAdapter(this, menuItems);
		drawerList.setAdapter(menuAdapter);

		// Set the list's click listener
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		// enable ActionBar app icon to behave as action to toggle nav drawer
		ActionBar actionBar = getActionBar();
		AppUtils.setupActionBar(actionBar);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.string. drawer_open, R.string. drawer_close) {

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View view) {
				// The unread count is read off the UI thread, and the badge is applied back on it.
				new Thread(() -> {
					AddressDatabase db = AddressDatabase.getInstance(MainScreen.this);
					final int unreadMessages = db.countUnreadMessages();
					runOnUiThread(() -> updateBadge(unreadMessages));
				}).start();

				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				View currentFocus = getCurrentFocus();
				if (currentFocus != null) {
					imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
				}

				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					// An open drawer shows the original title, and a closed one shows the last
					// title passed to setTitle.
					actionBar.setTitle(originalTitle);
				}
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setTitle(currentTitle);
				}
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			private void updateBadge(int unreadCount) {
				// The result is dropped if the activity began finishing before the count arrived.
				if (!isFinishing()) {
					MainScreen.this.onUnreadCountChanged(unreadCount);
				}
			}
		};
		// Set the drawer toggle as the DrawerListener
		drawerLayout.addDrawerListener(drawerToggle);

		// Display the initial fragment view. A restored tab returns early there, so its title is
		// set here.
		selectItem(current);
		setTitle(menuItems[current].title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onUnreadCountChanged(int unreadCount) {
		// A count of zero or less shows no badge. For example, 3 shows "3".
		String badge = unreadCount > 0 ? String.valueOf(unreadCount) : "";
		menuItems[1].badge = badge;
		menuAdapter.notifyDataSetChanged();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so the drawer-closed callback can restore it.
		currentTitle = title;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(currentTitle);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Queued input events are dropped before state is saved. cancelPendingInputEvents exists
		// only from API 19 (KITKAT).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View rootView = findViewById(android.R.id.content);
			if (rootView != null) {
				rootView.cancelPendingInputEvents();
			}
		}
		savedInstanceState.putInt("CURRENT_TAB", currentTab);
		savedInstanceState.putBoolean("ANIM_ONE", slideAnimation);
		savedInstanceState.putBoolean("ANIM_TWO", flipAnimation);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back never pops fragments or closes the screen directly; it always asks to confirm
		// logout.
		SyncHelper.confirmLogout(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// flipAnimation is checked first. If both flags were set, slideAnimation stays set until a later
		// resume.
		if (flipAnimation == true) {
			flipAnimation = false;
			overridePendingTransition(0, 0);
			FlipAnimationHelper.flipIn(findViewById(R.id.drawer_layout), getWindowManager());
		}
		else if (slideAnimation == true)
		{
			slideAnimation = false;
			overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
		}
	}

	@Override
	public void onPause()
	{
		// The flag is not cleared here; it is only cleared in onResume.
		if (slideAnimation == true) {
			overridePendingTransition(R.anim.slidein_right,R.anim.slideout_left);
		}
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the current fragment first. Normal dispatch runs regardless of what
		// the fragment does.
		SyncBaseFragment currentFragment = (SyncBaseFragment)fragmentManager.findFragmentByTag("mainFragment_1");
		if (currentFragment != null) {
			currentFragment.handleTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
