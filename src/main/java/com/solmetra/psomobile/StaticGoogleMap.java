/*
 * Loads the service address whose id comes in the intent and resolves its coordinates on a
 * background thread. It then returns to the UI thread, where it either shows an error dialog that
 * closes the activity or asks the map fragment for its map. When the map is ready, the callback
 * centres the camera on the coordinates at zoom 15 and adds a marker titled with the street. The
 * weak reference lets each callback skip its work once the activity is gone or finishing.
 */
package com.solmetra.psomobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;

import java.lang.ref.WeakReference;

public class StaticGoogleMap extends FragmentActivity
{
	/**
	 * Latitude at index 0 and longitude at index 1. It stays null when no address is found or it
	 * cannot be resolved. loadAddress writes it on the worker thread, and code posted with
	 * runOnUiThread reads it afterwards.
	 */
	private double[] coordinates;
	private ServiceAddress address;
	private WeakReference<StaticGoogleMap> activityRef;

	/**
	 * Registered only after showMap has found both address and coordinates non-null, so this
	 * callback can use them directly.
	 */
	private final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap)
		{
			if (null == googleMap)
			{
				finish();
				return;
			}

			StaticGoogleMap activity = activityRef.get();
			if (null == activity)
			{
				return;
			}

			if (activity.isFinishing())
			{
				return;
			}

			googleMap.setBuildingsEnabled(true);
			try
			{
				googleMap.setMyLocationEnabled(true);
			}
			catch (SecurityException e)
			{
				// Ignored when the location permission is not granted
			}

			// Position the map
			LatLng position = new LatLng(coordinates[0], coordinates[1]);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));

			MarkerOptions options = new MarkerOptions();
			options.title(address.street);
			options.position(position);
			googleMap.addMarker(options);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activityRef = new WeakReference<StaticGoogleMap>(this);
		setContentView(R.layout.staticgooglemap);

		// Activate back arrow in action bar
		AppUtils.setupActionBar(getActionBar());

		// The address and coordinates must be loaded outside UI thread
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				loadAddress();
			}
		}).start();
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

	private void loadAddress()
	{
		// Load the address and coordinates
		int addressId = getIntent().getIntExtra("ADDRESS_ID", -1);
		AddressDatabase db = AddressDatabase.getInstance(this);
		address = db.getAddress(addressId);
		if (null != address)
		{
			coordinates = AppUtils.resolveCoordinates(this, address);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				showMap();
			}
		});
	}

	private void showMap()
	{
		final StaticGoogleMap activity = activityRef.get();
		if (null == activity)
		{
			return;
		}
		if (activity.isFinishing())
		{
			return;
		}

		if (null == address || null == coordinates)
		{
			// The OK button has no listener of its own. Any dismissal, by OK or otherwise, reaches
			// the dismiss listener and finishes the activity.
			AlertDialog dlg = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
			dlg.setMessage("Cannot find address!");
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					activity.finish();
				}
			});
			dlg.show();
			return;
		}

		// Show this page in the fragment view
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// With no map fragment under this id, no callback is registered and no marker is added.
		if (null != mapFragment)
		{
			mapFragment.getMapAsync(mapReadyCallback);
		}
	}

	@Override
	protected void onDestroy()
	{
		activityRef.clear();
		super.onDestroy();
	}
}
