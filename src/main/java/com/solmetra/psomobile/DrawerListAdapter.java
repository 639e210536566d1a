package com.solmetra.psomobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class DrawerListAdapter extends ArrayAdapter<DrawerItem> {
	private final LayoutInflater inflater;

	/**
	 * The same layout is passed to super and inflated in getView.
	 */
	public DrawerListAdapter(Context context, DrawerItem[] items) {
		// Call through to the super.
		super(context, R.layout.drawer_list_item, items);
		// Create an inflater for producing the row views.
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Rows are reused, and every call sets title, icon and badge, so a reused row never shows the
	 * previous item's values.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Use an existing row view if applicable.
		if (null == convertView) {
			// Create a new view from the inflater.
			convertView = this.inflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		// Get the object for which we're creating a view.
		DrawerItem item = getItem(position);
		// Set up the text value.
		((TextView)convertView.findViewById(R.id.itemText)).setText(item.title);
		// Set up the image.
		((ImageView)convertView.findViewById(R.id.itemDrawable)).setImageResource(item.iconRes);
		// Set up the badge text string.
		((TextView)convertView.findViewById(R.id.itemBadge)).setText(item.badge);
		// Return the view.
		return convertView;
	}
}
