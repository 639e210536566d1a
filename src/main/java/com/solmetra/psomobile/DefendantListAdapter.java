package com.solmetra.psomobile;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmetra.psomobile.data.Visit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Expandable list of visits grouped by caseId. SparseArray keeps its keys ascending, so group
 * positions follow caseId order and map straight to valueAt indexes.
 */
class DefendantListAdapter extends BaseExpandableListAdapter {
    /**
     * Pairs a visit with its check state. Selection is kept here, not on the visit.
     */
    static class CheckableDefendant {
        final Visit defendant;
        boolean selected;

        CheckableDefendant(Visit defendant) {
            this.defendant = defendant;
        }
    }

    private final LayoutInflater inflater;
    private final DefendantListListener listener;
    private final SparseArray<List<CheckableDefendant>> itemsByCase;

    public interface DefendantListListener {
        Context getContext();
        void activateDefendant(Visit defendant);
        void setDefendantSelected(Visit defendant, boolean selected);
        boolean isSelectionEnabled();
        int getMode();
    }

    /**
     * Keeps only visits whose isActivated equals pending. getMode is read again for each visit.
     */
    DefendantListAdapter(boolean pending, List<Visit> all, DefendantListListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(listener.getContext());
        this.itemsByCase = new SparseArray<>();

        // Organize defendants by case. Keep only items whose activated flag matches the requested one.
        for (Visit defendant : all) {
            if (defendant.isActivated != pending) {
                continue;
            }
            // In mode 2, defendants with completed work are not treated as marked completed.
            if (defendant.hasCompletedWork && 2==listener.getMode()) {
                // This writes to the caller's Visit object, so the cleared flag is seen outside
                // the adapter too.
                defendant.isCompleted = false;
            }
            // Outside mode 2, defendants marked completed but without completed work are not treated as completed.
            if (defendant.isCompleted && !defendant.hasCompletedWork && 2!=listener.getMode()) {
                defendant.isCompleted = false;
            }
            // Add the defendant to the appropriate case item.
            List<CheckableDefendant> items = itemsByCase.get(defendant.caseId);
            // A group is created only when its first visit is added, so no group is ever empty.
            // getGroupView relies on that.
            if (null == items) {
                items = new ArrayList<>();
                itemsByCase.put(defendant.caseId, items);
            }
            items.add(new CheckableDefendant(defendant));
        }

        // For each case item, sort all defendants alphabetically.
        for (int i = 0; i < itemsByCase.size(); i++) {
            int key = itemsByCase.keyAt(i);
            // Ordered by defendantName with String.compareTo, which is case-sensitive.
            Collections.sort(itemsByCase.get(key), (lhs, rhs) -> {
                return lhs.defendant.defendantName.compareTo(rhs.defendant.defendantName);
            });
        }
    }

    private void onRowClick(CheckableDefendant item, View v) {
        // Only activated, not completed rows can be toggled. The listener hears of each change before the
        // list redraws.
        if (item.defendant.isActivated && !item.defendant.isCompleted) {
            item.selected = !item.selected;
            listener.setDefendantSelected(item.defendant, item.selected);
            notifyDataSetChanged();
        }
    }

    private void onActivateDefendantClick(CheckableDefendant item, View v) {
        listener.activateDefendant(item.defendant);
    }

    private void onCheckboxClick(CheckableDefendant item, View v) {
        if (item.defendant.isActivated && !item.defendant.isCompleted) {
            item.selected = !item.selected;
            listener.setDefendantSelected(item.defendant, item.selected);
            notifyDataSetChanged();
        }
    }

    //========================================
    // Selection queries
    //========================================

    // Get all "pending" (new) defendants that are not disabled.
    synchronized ArrayList<Visit> getPendingDefendants() {
        ArrayList<Visit> pending = new ArrayList<Visit>();
        for (int i = 0; i < itemsByCase.size(); i++) {
            int caseId = itemsByCase.keyAt(i);
            for (CheckableDefendant d : itemsByCase.get(caseId)) {
                // Same condition that lets a row be toggled.
                if (d.defendant.isActivated && !d.defendant.isCompleted) {
                    pending.add(d.defendant);
                }
            }
        }
        return pending;
    }

    // Get all the selected (checked) defendants.
    synchronized ArrayList<Visit> getSelectedDefendants() {
        ArrayList<Visit> selected = new ArrayList<Visit>();
        for (int i = 0; i < itemsByCase.size(); i++) {
            int caseId = itemsByCase.keyAt(i);
            for (CheckableDefendant d : itemsByCase.get(caseId)) {
                if (d.selected) {
                    selected.add(d.defendant);
                }
            }
        }
        return selected;
    }

    //========================================
    // BaseExpandableListAdapter methods and implementation.
    //========================================

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return itemsByCase.valueAt(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // For example, group 0, child 0 gives 1000; group 1, child 2 gives 3003.
        return (groupPosition + 1000) * (childPosition + 1);
    }

    /**
     * A fresh row is inflated on every call, so visibility and listeners from another row never
     * carry over.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Create a new view from the inflater.
        convertView = this.inflater.inflate(R.layout.defendants_list_item, parent, false);
        // Lookup the defendant.
        final CheckableDefendant d = itemsByCase.valueAt(groupPosition).get(childPosition);
        // Set the name of the defendant.
        TextView tv = ((TextView) convertView.findViewById(R.id.tvDefendantName));
        tv.setText(d.defendant.defendantName);
        // Set the roster status of the defendant.
        tv = (TextView)convertView.findViewById(R.id.tvDefendantCompleted);
        String text = null;
        int color = Color.rgb(161, 0, 42);  // default = "pending".
        // Completed shows Complete in green, and saved work of either kind shows Partial in blue. Any other
        // row keeps the layout's own text and color.
        if (d.defendant.isCompleted) {
            text = "Complete";
            color = Color.GREEN;
        } else if (d.defendant.hasSavedServiceWork || d.defendant.hasSavedNonServiceWork) {
            text = "Partial";
            color = Color.BLUE;
        }
        if (null != text) {
            tv.setTextColor(color);
            tv.setText(text);
        }
        // Row click.
        convertView.setOnClickListener((v) -> {
            onRowClick(d, v);
        });
        // Activate button.
        Button button = (Button) convertView.findViewById(R.id.btnActivateDefendant);
        // Only visits that are not activated get the activate button. Activated ones get a checkbox instead,
        // but only when selection is enabled and the visit is not completed.
        if (!d.defendant.isActivated) {
            button.setOnClickListener((v) -> {
                onActivateDefendantClick(d, v);
            });
        } else {
            button.setVisibility(View.GONE);
            // Show the checkbox / or not.
            CheckBox cbxSelected = (CheckBox)convertView.findViewById(R.id.cbSelectedItem);
            if (listener.isSelectionEnabled() && !d.defendant.isCompleted) {
                cbxSelected.setVisibility(View.VISIBLE);
                cbxSelected.setChecked(d.selected);
                cbxSelected.setOnClickListener((v) -> {
                    onCheckboxClick(d, v);
                });
            } else {
                cbxSelected.setVisibility(View.GONE);
            }
        }
        // Return the view.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return itemsByCase.valueAt(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return itemsByCase.valueAt(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return itemsByCase.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Create a new view from the inflater.
            convertView = this.inflater.inflate(R.layout.defendants_group_item, parent, false);
        }

        // Calculate the case details (case, file).
        int caseId = itemsByCase.keyAt(groupPosition);
        // get(0) cannot fail, since groups are never empty. For example, key 12 gives "Case 12,
        // File " followed by the first visit's fileNumber.
        String item = itemsByCase.valueAt(groupPosition).get(0).defendant.fileNumber;
        String s = String.format(Locale.US, "Case %d, File %s", caseId, item);

        // Set the group details.
        ((TextView)convertView).setText(s);

        // Return the view.
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they change when groups move.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    //========================================
    // Select specific defendants.
    //========================================

    synchronized void selectByJobId(int jobId) {
        // Marks only the first match and stops. It neither redraws nor tells the listener;
        // selectDefendants redraws once after all ids.
        for (int i = 0; i < itemsByCase.size(); i++) {
            int caseId = itemsByCase.keyAt(i);
            for (CheckableDefendant d : itemsByCase.get(caseId)) {
                if (d.defendant.jobId == jobId) {
                    d.selected = true;
                    return;
                }
            }
        }
    }

    void selectDefendants(ArrayList<Visit> selected) {
        for (Visit d : selected) {
            selectByJobId(d.jobId);
        }
        notifyDataSetChanged();
    }
}
