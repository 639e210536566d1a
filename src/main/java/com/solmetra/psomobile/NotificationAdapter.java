/*
 * Shows notification items as single TextView rows and sends a tap to the home fragment screen
 * that matches the item's type.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class NotificationAdapter extends ArrayAdapter<NotificationItem> {

    /**
     * The fragment gives the adapter its context and receives the navigation calls made on click.
     */
    private final HomeFragment fragment;

    public NotificationAdapter(HomeFragment fragment, List<NotificationItem> notifications) {
        // ArrayAdapter keeps the given list, so getItem reads positions from it directly.
        super(fragment.getActivity(), R.layout.notification_list_item, notifications);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater comes from the adapter's context, which is the fragment's activity.
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view;
        if (convertView != null || !(convertView instanceof TextView)) {
            view = inflater.inflate(R.layout.notification_list_item, parent, false);
        } else {
            view = convertView;
        }
        final NotificationItem item = getItem(position);
        // The layout's root must be a TextView, or this cast throws ClassCastException.
        final TextView text = ((TextView) view);
        text.setText(item.text);
        // The listener is reattached on every bind and captures this row's item.
        view.setOnClickListener((v)->onNotificationClicked(item, v));
        return view;
    }

    private void onNotificationClicked(final NotificationItem item, final View view) {
        // No default branch, so a newly added type does nothing on click. NT_MESSAGE opens the
        // messages tab.
        switch (item.type) {
            case NT_EXPEDITE:
                fragment.showExpedites();
                break;
            case NT_MESSAGE:
                fragment.showMessages();
                break;
            case NT_NEWADDRESS:
                fragment.showNewWork();
                break;
            case NT_OPEN_ATTEMPTS:
                fragment.showOpenAttempts();
                break;
        }
    }
}
