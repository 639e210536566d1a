package com.solmetra.psomobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.settings.SessionState;
import com.solmetra.psomobile.preferences.SettingsScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the route through the service addresses on a Google map. The first
 * address is the start, the last one is the destination and all the rest
 * are taken as waypoints.
 * 
 */
public class RoutingGoogleMap extends Activity implements LocationListener
{
	/**
	 * Location provider chosen by checkProviders or showLocationTips; showWaitingForLocation
	 * requests its single update from this provider.
	 */
	private String provider;
	private ProgressDialog progressDialog;
	/**
	 * Working copy of the route. Index 0 is the start, the last entry is the destination and the
	 * rest are waypoints. loadMapPage removes the start and destination from it.
	 */
	private List<RequestState> addresses;
	/**
	 * True once sortAddresses has moved an end address to the end. computeRoute then keeps that
	 * destination instead of choosing the most distant address.
	 */
	private boolean endSet;
	/**
	 * Lets the worker thread and the page callbacks check whether this screen is still alive.
	 */
	private WeakReference<RoutingGoogleMap> activityRef;

	public RoutingGoogleMap()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activityRef = new WeakReference<RoutingGoogleMap>(this);
		setContentView(R.layout.routinggooglemap);

		// Activate back arrow in action bar
		AppUtils.setupActionBar(getActionBar());

		// A copy, so the removals below and in loadMapPage leave RouteListAdapter.routeItems
		// untouched.
		addresses = new ArrayList<RequestState>(RouteListAdapter.routeItems);
		// -1 means no fixed address. A fixed address replaces the whole route with that single
		// entry, and the screen closes if the database has no such address.
		int id = getIntent().getIntExtra("FIXED_ADDRESS_ID", -1);
		if (-1 != id)
		{
			AddressDatabase db = AddressDatabase.getInstance(this);
			ServiceAddress address = db.getAddress(id);
			if (null == address)
			{
				finish();
				return;
			}

			addresses.clear();
			addresses.add(new RequestState(address));
		}
		else if (!RouteFragment.routeAll)
		{
			// Outside ALL mode, only the selected addresses remain into the
			// destination list. This does not modify the route list since
			// the destination list is a copy of it.
			for (;;)
			{
				// Each pass removes one entry that is not selected and then rescans from index 0,
				// because a removal shifts the later indices. The loop ends after a pass that
				// removes nothing.
				boolean match = true;
				for (int i = 0; i < addresses.size(); i++)
				{
					RequestState request = addresses.get(i);
					if (request.isSelected)
					{
						continue;
					}

					addresses.remove(i);
					match = false;
					break;
				}

				if (match)
				{
					break;
				}
			}
		}

		// Cleared again by stopRouteMonitoring in onDestroy.
		PsoApplication.routingMapOpen = true;

		// Order the addresses and start computing the route
		sortAddresses();
	}

	@Override
	protected void onDestroy()
	{
		// Stops any pending single update so no location arrives after destruction.
		LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (null != locationMgr)
		{
			locationMgr.removeUpdates(this);
		}

		// Stop the proximity monitoring for the route addresses
		stopRouteMonitoring();

		activityRef.clear();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Only the first fix is used. Without this, every later update would insert another start
		// point.
		LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (null != locationMgr)
		{
			locationMgr.removeUpdates(this);
		}

		dismissProgress();

		// We have now valid coordinates. Use them as the starting point
		ServiceAddress fakeAddress = new ServiceAddress(-1, "", null);
		fakeAddress.useCoordinates = true;
		fakeAddress.location = location;

		RequestState request = new RequestState(fakeAddress);
		addresses.add(0, request);

		// Start the computation now
		startComputation();
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		// Hide any progress dialog
		dismissProgress();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Request code 0 is the one sent by requestLocation. If permission is denied, nothing is
		// shown and no route is computed.
		if (requestCode == 0
				&& grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			showWaitingForLocation();
		}
	}

	/**
	 * Works with no dialog or an already hidden one, and always clears the field.
	 */
	private void dismissProgress()
	{
		if (null != progressDialog && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * Runs on the worker thread started by startComputation, and all UI work is posted with
	 * runOnUiThread. It expects at least one entry, with the start at index 0.
	 */
	private void computeRoute()
	{
		if (!endSet)
		{
			// The start might remain the same but we must choose the
			// end point based on distances
			final RoutingGoogleMap activity = activityRef.get();
			if (null == activity)
			{
				return;
			}
			if (activity.isFinishing())
			{
				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					showComputingDialog();
				}
			});
			// If the start cannot be resolved, the order is kept and the current last entry stays
			// the destination.
			double[] startCoords = AppUtils.resolveCoordinates(activity, addresses.get(0).owner);

			// Find the most distant address
			if (null != startCoords)
			{
				Location startLocation = new Location(LocationManager.GPS_PROVIDER);
				startLocation.setLatitude(startCoords[0]);
				startLocation.setLongitude(startCoords[1]);

				// Starting at -1 lets the first resolvable address win. Entries without
				// coordinates are skipped. Example: distances of 3, 8 and 5 km for indexes 1 to 3
				// select index 2.
				float distance = -1.0f;
				int index = -1;
				Location pathLocation = new Location(LocationManager.GPS_PROVIDER);
				for (int i = 1; i < addresses.size(); ++i)
				{
					double[] pathCoords = AppUtils.resolveCoordinates(activity, addresses.get(i).owner);
					if (null != pathCoords)
					{
						pathLocation.setLatitude(pathCoords[0]);
						pathLocation.setLongitude(pathCoords[1]);

						float d = startLocation.distanceTo(pathLocation);
						if (d > distance)
						{
							distance = d;
							index = i;
						}
					}
				}

				// Move the most distant address to the end of the list so
				// it becomes the destination
				if (-1 != index)
				{
					RequestState request = addresses.remove(index);
					addresses.add(request);
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					dismissProgress();
				}
			});
		}

		// Start the proximity monitoring for the route addresses
		startRouteMonitoring();

		// Show the map page now
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				loadMapPage();
			}
		});
	}

	/**
	 * Called on the UI thread. It replaces progressDialog without dismissing any earlier dialog.
	 */
	private void showComputingDialog()
	{
		if (isFinishing())
		{
			return;
		}

		progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		progressDialog.setMessage("Computing ...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Keeps coordinate lookups off the UI thread.
	 */
	private void startComputation()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				computeRoute();
			}
		}).start();
	}

	/**
	 * Orders the route, then either starts the computation or first fetches the device location as
	 * the start.
	 */
	private void sortAddresses()
	{
		// Outside ALL mode, the first start address is moved to the start
		// of the list and the first end address to its end
		endSet = false;
		if (addresses.isEmpty())
		{
			return;
		}

		boolean startSet = false;
		if (!RouteFragment.routeAll && addresses.size() > 1)
		{
			boolean changed;
			// A move shifts the indices, so the scan restarts after every move. Example: [end A,
			// start B, C] becomes [B, C, A] after two passes, and a third pass ends the loop.
			do
			{
				changed = false;
				for (int i = 0; i < addresses.size(); ++i)
				{
					RequestState request = addresses.get(i);
					if (request.isStart && !startSet)
					{
						addresses.add(0, addresses.remove(i));
						changed = true;
						startSet = true;
					}

					if (request.isEnd && !endSet)
					{
						addresses.add(addresses.remove(i));
						changed = true;
						endSet = true;
					}

					// Restart the search after a move, stop once both the
					// start and the destination are found
					if (changed || (startSet && endSet))
					{
						break;
					}
				}
			} while (changed);
		}

		// Also reached in ALL mode or with a single entry, since startSet stays false there. The
		// device location then becomes the start.
		if (!startSet)
		{
			checkProviders();
			return;
		}

		// Start the computing of locations in a background thread
		startComputation();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadMapPage()
	{
		// Template with the placeholders %START_ADDRESS%, %END_ADDRESS%, %WAYPOINTS_COUNT%,
		// %WAYPOINTS_DATA% and %API_KEY%. A read error keeps only the lines read so far.
		InputStream inSt = getResources().openRawResource(R.raw.googlemap);
		BufferedReader in = new BufferedReader(new InputStreamReader(inSt));
		StringBuilder str = new StringBuilder();
		String line;

		try
		{
			while (null != (line = in.readLine()))
			{
				str.append(line);
				str.append("\r\n");
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}

		String html = str.toString();
		// Counts waypoints only, not the start or the destination. From here on the start and
		// destination are removed from addresses.
		int totalCount = 0;

		// The origin
		String startPoint = addresses.remove(0).owner.getMapsLocation();

		// The destination
		String endAddress;
		// With a single address, the start and destination are the same place.
		if (addresses.isEmpty())
		{
			endAddress = startPoint;
		}
		else
		{
			// The destination was already moved to last position
			ServiceAddress last = addresses.remove(addresses.size() - 1).owner;
			endAddress = last.getMapsLocation();
		}

		StringBuilder wayPoints = new StringBuilder();
		for (RequestState state : addresses)
		{
			totalCount++;

			if (0 != wayPoints.length())
			{
				wayPoints.append(",");
			}
			// Waypoints become escaped, single-quoted JavaScript strings joined by commas, for
			// example 'A','B'.
			wayPoints.append(String.format("'%s'", escapeJavaScript(state.owner.getMapsLocation())));
		}

		WebView view = findViewById(R.id.routingWebView);

		// Replace the placeholders from HTML file with desired values
		if (startPoint.startsWith("new google.maps"))
		{
			// A location beginning with "new google.maps" is a JavaScript expression and is
			// inserted unquoted. Other locations are escaped and quoted.
			html = html.replace("%START_ADDRESS%", String.format("%s", startPoint));
		}
		else
		{
			html = html.replace("%START_ADDRESS%", String.format("'%s'", escapeJavaScript(startPoint)));
		}
		if (endAddress.startsWith("new google.maps"))
		{
			html = html.replace("%END_ADDRESS%", endAddress);
		}
		else
		{
			html = html.replace("%END_ADDRESS%", String.format("'%s'", escapeJavaScript(endAddress)));
		}
		// replaceAll takes a regex. This pattern and the numeric count contain no special
		// characters, so it acts like replace.
		html = html.replaceAll("%WAYPOINTS_COUNT%", String.valueOf(totalCount));
		html = html.replace("%WAYPOINTS_DATA%", wayPoints.toString());

		view.setWebChromeClient(new WebChromeClient() {
			// Confirming the page alert also closes this screen.
			private void onConfirm(JsResult result, DialogInterface dialog, int which)
			{
				result.confirm();
				finish();
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// Returning true marks the alert as handled by this client, even when no dialog is
				// shown.
				final RoutingGoogleMap activity = activityRef.get();
				if (null == activity)
				{
					return true;
				}
				if (!activity.isFinishing())
				{
					AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(RoutingGoogleMap.this, android.R.style.Theme_Holo_Light_Dialog)).setTitle("PSO Mobile").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, int which)
						{
							onConfirm(result, dialog, which);
						}
					}).setCancelable(false).create();
					dlg.show();
				}
				return true;
			}
		});

		// Read from the manifest meta-data. Without it, %API_KEY% stays in the page as is.
		String key = null;
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (null != bundle)
			{
				key = bundle.getString("com.solmetra.psomobile.routing_map_key");
			}

			if (null != key)
			{
				html = html.replace("%API_KEY%", key);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d("Routing", "Cannot get API key:" + e.getMessage());
		}

		WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		view.loadDataWithBaseURL("http://app.example/", html, "text/html", "UTF-8", "");
	}

	private static String escapeJavaScript(String value)
	{
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
			{
				out.append(String.format("\\u%04x", (int)c));
			}
			else
			{
				out.append(c);
			}
		}
		return out.toString();
	}

	private void dismissAndFinish(DialogInterface dlg, int which)
	{
		dlg.dismiss();
		finish();
	}

	private void openLocationSettingsAndFinish(DialogInterface dlg, int which)
	{
		// Open the settings window directly for user to check which locations
		// are enabled and which are not
		dlg.dismiss();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
		finish();
	}

	private void openSettingsAndFinish(DialogInterface dlg, int which)
	{
		// Open the settings window directly for user to check which locations
		// are enabled and which are not
		dlg.dismiss();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
		finish();
	}

	/**
	 * Continues with the network provider and skips GPS.
	 */
	private void retryWithNetwork(DialogInterface dlg, int which)
	{
		// User decided to continue with location provided by network
		dlg.dismiss();
		requestLocation(LocationManager.NETWORK_PROVIDER);
	}

	private void saveWarnPreference(CompoundButton checkBox, boolean value)
	{
		// The warning is shown again only while the box is not checked
		SettingsScreen.setBooleanSetting(this, "WarnGps", !value);
	}

	/**
	 * If the warning is turned off, the network provider is used directly. Otherwise the user can
	 * open Settings, which finishes this screen, or continue with the network provider.
	 */
	private void showLocationTips()
	{
		if (!SettingsScreen.getBooleanSetting(this, "WarnGps"))
		{
			// Continue with the network provider
			requestLocation(LocationManager.NETWORK_PROVIDER);
			return;
		}

		// Either continue with the network provider or open the settings to
		// activate GPS. The check box allows to dismiss this dialog in the
		// future
		Context context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText("Don't show again");
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
			{
				saveWarnPreference(checkBox, isChecked);
			}
		});

		AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
				.setView(checkBox)
				.setTitle("Location accuracy tips")
				.setMessage(Html.fromHtml("You can improve the accuracy of your location by turning on:<br/>&nbsp;&#8226; GPS"))
				.setPositiveButton("Settings", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openSettingsAndFinish(dialog, which);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						retryWithNetwork(dialog, which);
					}
				})
				.create();
		dlg.show();
	}

	/**
	 * Cancelling the wait stops the location request and closes the screen.
	 */
	private void stopLocationAndFinish(DialogInterface dlg)
	{
		LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (null != locationMgr)
		{
			locationMgr.removeUpdates(this);
		}
		finish();
	}

	/**
	 * showWaitingForLocation uses the stored provider once onRequestPermissionsResult sees request
	 * code 0. Fine location is requested even for the network provider.
	 */
	private void requestLocation(String provider)
	{
		this.provider = provider;
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}

	private void showWaitingForLocation()
	{
		progressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		progressDialog.setMessage("Waiting for location ...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				stopLocationAndFinish(dlg);
			}
		});
		progressDialog.show();

		// Without the permission, the waiting dialog stays up until the user cancels it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (null != locationMgr)
			{
				// A null looper delivers the fix on the calling thread's looper, here the main
				// thread.
				locationMgr.requestSingleUpdate(provider, this, null);
			}
		}
	}

	private void checkProviders()
	{
		// A provider is used only if it is enabled and also listed in the allowed providers
		// setting. GPS is preferred over network.
		String providers = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		LocationManager locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		String provider = "";
		if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && providers.contains(LocationManager.GPS_PROVIDER))
		{
			provider = LocationManager.GPS_PROVIDER;
		}

		if (provider.isEmpty() && locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && providers.contains(LocationManager.NETWORK_PROVIDER))
		{
			provider = LocationManager.NETWORK_PROVIDER;
		}

		if (provider.isEmpty())
		{
			// No location provider is enabled. We propose to enable the
			// location in settings.
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog)).setTitle("No location provider").setMessage("To use routing, you must enable the location services").setPositiveButton("Settings", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openLocationSettingsAndFinish(dialog, which);
				}
			}).setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dismissAndFinish(dialog, which);
				}
			}).show();
		}
		else if (!providers.contains(LocationManager.GPS_PROVIDER))
		{
			// These are tips only. The user may continue but we suggest
			// to enable GPS
			showLocationTips();
		}
		else
		{
			// GPS is allowed
			requestLocation(provider);
		}
	}

	/**
	 * Stops monitoring only when continuous proximity alerts are off, the same case in which
	 * startRouteMonitoring starts it.
	 */
	private void stopRouteMonitoring()
	{
		PsoApplication.routingMapOpen = false;
		if (!SessionState.isContinuousProximityAlerts())
		{
			PsoApplication.stopProximityMonitoring();
		}
	}

	/**
	 * Runs before loadMapPage removes entries, so it covers the whole route, including a start
	 * built from the device location.
	 */
	private void startRouteMonitoring()
	{
		if (!SessionState.isContinuousProximityAlerts())
		{
			List<ServiceAddress> addrs = new ArrayList<ServiceAddress>();
			for (RequestState request : addresses)
			{
				addrs.add(request.owner);
			}

			PsoApplication.startProximityMonitoring(addrs, true);
		}
	}
}
