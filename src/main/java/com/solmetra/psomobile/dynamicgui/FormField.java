/*
 * Abstract base for dynamic form rows. Each field owns a context, its form, an inflater, a name, a
 * string value and a list of FieldEvents registered by FieldEvent. Subclasses supply the list-row
 * view through getViewType, createView and getItem. updateValue stores the value and fires every
 * registered event, while setValue only stores it. ValueEqualsValidator relies on setValue to
 * probe normalization without triggering actions.
 */
package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class FormField implements Comparable<FormField> {

    private final Context context;
    private final FormAdapter form;
    private final LayoutInflater inflater;
    private final List<FieldEvent> events;
    String label;
    boolean modified;
    final String name;
    String value;
    boolean enabled;

    FormField(Context context, FormAdapter form, String name) {
        this.context = context;
        this.form = form;
        this.name = name;
        value = "";
        enabled = true;
        events = new ArrayList<FieldEvent>();

        inflater = LayoutInflater.from(context);
    }

    public void addEvent(FieldEvent event) {
        events.add(event);
    }

    Context getContext() {
        return context;
    }

    public String getValue() {
        return value;
    }

    public String getName() { return name; }

    FormAdapter getForm() {
        return form;
    }

    public String getLabel() {
        return label;
    }

    LayoutInflater getInflater() {
        return inflater;
    }

    public abstract int getViewType();

    abstract public View createView(int position, int viewType, ViewGroup parent);

    public abstract Object getItem(int position);

    /**
     * Events fire in registration order after the value is stored. A ValidatorException from one
     * is printed, and the rest still run.
     */
    public void updateValue(String value) {
        this.value = value;
        for (FieldEvent event : events) {
            try {
                event.fire();
            } catch (ValidatorException e) {
                e.printStackTrace();
            }
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Fires all events against the current value without changing it.
     */
    public void fireEvents(String[] terms) {
        for (FieldEvent event : events) {
            try {
                event.fire();
            } catch (ValidatorException e) {
                e.printStackTrace();
            }
        }
    }

    protected void applyValue(String newValue) {
        updateValue(newValue);
    }

    void onFocusLost(int position) {
    }

    /**
     * Default for fields with no toggle behaviour; CheckBoxField overrides it.
     */
    boolean toggle() { return false;  }

    public void setModified(boolean flag) {
        modified = flag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

}
