/*
 * Lists service addresses for route planning, each wrapped in a RequestState that carries
 * selected, start and end flags. The backing list is a static field shared by every instance. It
 * is rebuilt from each new address list, and addresses that were selected before, matched by id,
 * keep their selection. Tapping an address toggles it. The start and end buttons move that mark to
 * the tapped row, and the map button asks the fragment to route to that address.
 */
package com.solmetra.psomobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solmetra.psomobile.data.ServiceAddress;

import java.util.ArrayList;
import java.util.List;

public class RouteListAdapter extends ArrayAdapter<RequestState> {

    public RouteListAdapter(RouteFragment fragment, List<ServiceAddress> objects) {
        // The static routeItems list goes to ArrayAdapter, so every instance shows and edits the
        // same items. setItems then refills it.
        super(fragment.getActivity(), R.layout.route_list_item, routeItems);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        setItems(objects);
    }

    private void refreshItems(final List<ServiceAddress> objects) {
        // A snapshot is taken because routeItems is cleared below.
        ArrayList<RequestState> exItems = new ArrayList<>(routeItems);
        // Keep only the previously selected items.
        boolean done;
        // The scan restarts after each removal, since for-each over a modified list would throw.
        // Example: [A selected, B, C] removes B, then C, then a third pass finds nothing.
        do {
            done = true;
            for (final RequestState state : exItems) {
                if (!state.isSelected) {
                    done = false;
                    exItems.remove(state);
                    break;
                }
            }
        } while (!done);
        routeItems.clear();
        // Each address gets a new RequestState. Addresses with no match stay unselected with no
        // marks.
        for (final ServiceAddress owner : objects) {
            RequestState item = new RequestState(owner);
            for (final RequestState previous : exItems) {
                // Addresses match by id. A match stays selected and keeps its start and
                // end marks.
                if (previous.owner.id == owner.id) {
                    item.isSelected = true;
                    item.isStart = previous.isStart;
                    item.isEnd = previous.isEnd;
                    // The first id match wins.
                    break;
                }
            }
            routeItems.add(item);
        }
    }

    private void setItems(List<ServiceAddress> objects) {
        refreshItems(objects);
        // Items are refreshed even while detached. Only the redraw is skipped.
        if (!fragment.isAdded()) {
            return;
        }
        // notifyDataSetChanged is posted to the UI thread, so setItems can be called from any
        // thread.
        fragment.getActivity().runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;

        // A recycled row is reused, and a new one is inflated only when none is given.
        if (v == null) {
            v = inflater.inflate(R.layout.route_list_item, parent, false);
        }

        final RequestState item = getItem(position);

        TextView addressText = v.findViewById(R.id.tvAddress);
        addressText.setText(item.owner.getMapsLocation());
        // Orange marks a selected address, gray an unselected one.
        int colorId = item.isSelected ? R.color.orange : R.color.gray_text_color;
        addressText.setTextColor(ContextCompat.getColor(fragment.getActivity(), colorId));
        // Listeners are reattached on every bind so they capture this row's item and position.
        addressText.setOnClickListener((c)->toggleSelected(item, c));
        Button drive = v.findViewById(R.id.btnMap);
        drive.setOnClickListener((c)->onMapClicked(item, c));
        final Button startAddressButton = v.findViewById(R.id.btnStartAddress);
        int resId = item.isStart ? R.drawable.select_route_selected : R.drawable.select_route;
        // The start state is shown as the top compound drawable of the button.
        startAddressButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(fragment.getActivity(),resId), null, null);
        startAddressButton.setOnClickListener((c)-> selectStart(position, item, c));
        final Button endAddressButton = v.findViewById(R.id.btnEndAddress);
        resId = item.isEnd ? R.drawable.select_route_selected : R.drawable.select_route;
        endAddressButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(fragment.getActivity(),resId), null, null);
        endAddressButton.setOnClickListener((c)->selectEnd(position, item, c));
        return v;
    }

    private void toggleSelected(final RequestState item, final View control) {
        item.isSelected = !item.isSelected;
        // Deselecting an address also clears its start and end marks.
        if (!item.isSelected) {
            item.isStart = false;
            item.isEnd = false;
        }
        this.notifyDataSetChanged();
    }

    private void onMapClicked(final RequestState item, final View control) {
        // The route is requested by address id.
        fragment.routeFixedAddress(item.owner.id);
    }

    private void selectStart(final int idx, final RequestState item, final View control) {
        // The start mark is cleared on every other row. This row becomes selected and loses its
        // end mark, so a row that was the end becomes the start instead.
        for (int i = 0; i < routeItems.size(); ++i) {
            if (idx != i) {
                routeItems.get(i).isStart = false;
            }
        }
        item.isSelected = true;
        item.isStart = true;
        item.isEnd = false;
        this.notifyDataSetChanged();
    }

    private void selectEnd(final int idx, final RequestState item, final View control) {
        // This mirrors selectStart: the end mark is cleared elsewhere, and this row loses its
        // start mark.
        for (int i = 0; i < routeItems.size(); ++i) {
            if (idx != i) {
                routeItems.get(i).isEnd = false;
            }
        }
        item.isSelected = true;
        item.isEnd = true;
        item.isStart = false;
        this.notifyDataSetChanged();
    }

    private final RouteFragment fragment;
    private final LayoutInflater inflater;

    /**
     * Public and static, so the list outlives adapter instances and is shared by all of them.
     */
    public static final ArrayList<RequestState> routeItems = new ArrayList<>();
}
