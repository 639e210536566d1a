package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for a form. Each field is one group: the header shows its name and value, and the
 * single child is the field's own editor view.
 */
public abstract class FormAdapter extends BaseExpandableListAdapter {

    protected List<FormField> fields = new ArrayList<FormField>();
    protected ExpandableListView listView;
    private final LayoutInflater inflater;
    private String errorMessage;
    private FormField errorField;

    protected FormAdapter(Context context, ExpandableListView listView) {
        this.listView = listView;
        inflater = LayoutInflater.from(context);
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(groupPosition));
        listView.setOnGroupCollapseListener(this::onGroupCollapse);
    }

    /**
     * A disabled field does not open, and a field that handles the toggle itself (a check box)
     * does not open either.
     */
    private boolean onGroupClick(int groupPosition) {
        FormField field = fields.get(groupPosition);
        if (!field.enabled) {
            return true;
        }
        return field.toggle();
    }

    private void onGroupCollapse(int groupPosition) {
        if (groupPosition < fields.size()) {
            fields.get(groupPosition).onFocusLost(groupPosition);
            notifyDataSetChanged();
        }
    }

    protected void addField(FormField field) {
        fields.add(field);
    }

    protected void clearFields() {
        fields.clear();
    }

    /**
     * Finds a field by its label, the key the form JSON uses. Returns null for a null or unknown
     * key.
     */
    public FormField findField(String key) {
        if (key == null) {
            return null;
        }
        for (FormField field : fields) {
            if (key.equals(field.getLabel())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Keeps the first error until validate reports it.
     */
    protected void setError(String message, FormField field) {
        if (errorMessage == null) {
            errorMessage = message;
            errorField = field;
        }
    }

    /**
     * Shows the pending error, opens the field it points at and clears it. Returns false when
     * there was an error.
     */
    public boolean validate(Context context) {
        if (errorMessage == null) {
            return true;
        }
        AppUtils.showToast(context, errorMessage);
        if (errorField != null && fields.contains(errorField)) {
            int position = toGroupPosition(fields.indexOf(errorField));
            listView.expandGroup(position);
            listView.setSelectedGroup(position);
        }
        errorMessage = null;
        errorField = null;
        return false;
    }

    /**
     * Every field is one group, so the field index is its group position.
     */
    protected int toGroupPosition(int fieldIdx) {
        return fieldIdx;
    }

    /**
     * Done on a field's keyboard closes its group, which also ends its editing.
     */
    void onEditorDone(int pos) {
        listView.collapseGroup(pos);
    }

    @Override
    public int getGroupCount() {
        return fields.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return fields.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return fields.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.dyn_group_header, parent, false);
        }
        FormField field = fields.get(groupPosition);
        TextView name = (TextView) v.findViewById(R.id.tvFieldName);
        TextView value = (TextView) v.findViewById(R.id.tvFieldValue);
        name.setText(field.getName());
        value.setText(field.getValue());
        name.setEnabled(field.enabled);
        value.setEnabled(field.enabled);
        return v;
    }

    @Override
    public int getChildTypeCount() {
        return 5;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return fields.get(groupPosition).getViewType();
    }

    /**
     * The field builds a fresh view each time, because its listeners are bound to it.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        FormField field = fields.get(groupPosition);
        return field.createView(groupPosition, field.getViewType(), parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
