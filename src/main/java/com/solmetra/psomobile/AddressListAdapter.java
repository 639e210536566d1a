/*
 * Binds each cursor row to an inflated address_list_item view. The database turns the row into a
 * ServiceAddress, whose HTML address fills the text. That same address object is captured by both
 * click handlers, so they report back to the owning WorkScreen.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;

/**
 * Rows of the work screen's address list. A row tap selects the address, its map button opens the
 * static map of that address.
 */
class AddressListAdapter extends CursorAdapter {
    private final WorkScreen screen;
    private final AddressDatabase database;

    AddressListAdapter(WorkScreen screen, Cursor cursor) {
        // Flags 0 leaves CursorAdapter's auto-requery and content observer off, so the list
        // changes only when the adapter is given a different cursor.
        super(screen.getActivity(), cursor, 0);
        this.screen = screen;
        this.database = AddressDatabase.getInstance(screen.getActivity());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.address_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to this view's row, so readAddress reads the
        // row being bound and builds a new object for it.
        final ServiceAddress address = database.readAddress(cursor);

        ((TextView) view.findViewById(R.id.tvAddress)).setText(address.getHtmlAddress());
        // Views are reused for other rows, so both listeners are set again on every bind to
        // capture the address now shown.
        view.setOnClickListener((v) -> screen.onAddressSelected(address));
        view.findViewById(R.id.btnMap).setOnClickListener((v) ->
                screen.openStaticMap(address.id));
    }
}
