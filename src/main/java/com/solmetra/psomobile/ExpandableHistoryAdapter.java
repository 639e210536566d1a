/*
 * Groups a flat list of HistoryItem into per-address child lists for an ExpandableListView.
 * buildGroups rebuilds the groups from allItems and the current filter text. It runs on
 * construction, on each filter call and on each updateItems call, and the latter two then ask the
 * view to redraw. Group headers show the joined address of the group's first item. Child rows show
 * the case id and the taken and submitted dates, and a tap starts ShowHistoryPhotos with that
 * single photo id.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solmetra.psomobile.server.AddressListListener.HistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Upload history grouped by address, in the order the addresses first appear. Each child is one
 * uploaded photo, and tapping it opens the photo. The filter keeps the addresses whose text
 * contains the filter text.
 */
class ExpandableHistoryAdapter extends BaseExpandableListAdapter
{
    private final Context context;
    private final LayoutInflater inflater;
    private List<HistoryItem> allItems;
    /**
     * The empty filter matches every item, because any string contains "".
     */
    private String filterText = "";
    /**
     * hh with "a" gives a 12-hour clock, for example "07/04/2017 03:05 PM".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
    /**
     * Rebuilt in place by buildGroups; positions into it are the group positions the list view
     * uses.
     */
    private final List<List<HistoryItem>> groups = new ArrayList<>();

    ExpandableHistoryAdapter(Context context, List<HistoryItem> items)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = items;
        buildGroups();
    }

    /**
     * The text is expected in lower case already, as UploadHistory passes it.
     */
    void filter(String lowerCaseText)
    {
        filterText = lowerCaseText;
        buildGroups();
        notifyDataSetChanged();
    }

    void updateItems(List<HistoryItem> items)
    {
        allItems = items;
        buildGroups();
        notifyDataSetChanged();
    }

    /**
     * Skips null or empty parts: joinPart("12 Oak St", "") stays "12 Oak St", and joinPart("",
     * "Reno") gives "Reno" with no leading comma.
     */
    private static String joinPart(String accum, String more)
    {
        if (TextUtils.isEmpty(more))
            return accum;

        return accum.isEmpty() ? more : accum + ", " + more;
    }

    private static String getAddressText(HistoryItem item)
    {
        // For address1 "12 Oak St", a null address2, city "Reno" and state "NV", the result is "12
        // Oak St, Reno, NV".
        String address = joinPart("", item.address1);
        address = joinPart(address, item.address2);
        address = joinPart(address, item.addressCity);
        return joinPart(address, item.addressState);
    }

    /**
     * A date the server left out stays null in the item and shows as empty.
     */
    private String formatDate(Date date)
    {
        return null == date ? "" : dateFormat.format(date);
    }

    private void buildGroups()
    {
        // Groups are rebuilt from scratch on every call, so a changed filter or item list can both
        // add and drop groups.
        groups.clear();
        // The map is used only to find an address's existing group, while the groups list keeps
        // the order of first appearance.
        final SparseArray<List<HistoryItem>> itemsByAddress = new SparseArray<>();

        for (HistoryItem item : allItems)
        {
            // Only the address text is matched, not the case id or the dates; it is lower-cased to
            // compare with the already lower-case filter.
            if (!getAddressText(item).toLowerCase(Locale.US).contains(filterText))
                continue;

            // Items are grouped by addressId, not by their address text.
            List<HistoryItem> group = itemsByAddress.get(item.addressId);

            if (null == group)
            {
                group = new ArrayList<>();
                itemsByAddress.put(item.addressId, group);
                groups.add(group);
            }

            group.add(item);
        }
    }

    private void showPhoto(final int photoId)
    {
        final Intent intent = new Intent(context, ShowHistoryPhotos.class);
        // An array holding one id, so the photo screen opens just this photo.
        intent.putExtra("PHOTOS", new int[] { photoId });

        context.startActivity(intent);
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are positions, which change whenever the filter or items change; hasStableIds
        // reports that.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final View view = convertView != null ? convertView :
                this.inflater.inflate(R.layout.uploadhistory_group_item, parent, false);

        ((TextView) view).setText(getAddressText(groups.get(groupPosition).get(0)));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final View view = convertView != null ? convertView :
                this.inflater.inflate(R.layout.uploadhistory_list_item, parent, false);

        final HistoryItem item = groups.get(groupPosition).get(childPosition);
        ((TextView) view).setText(String.format(Locale.US, "Case %d\nTaken %s\nSubmitted %s", item.caseId,
                formatDate(item.photoTakenOn), formatDate(item.photoSubmittedOn)));
        // Set again on each bind so a recycled row opens the photo of the item it now shows.
        view.setOnClickListener(clickedView -> showPhoto(item.photoId));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
