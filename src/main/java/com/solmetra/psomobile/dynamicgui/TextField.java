/*
 * A text row with no listeners: the value it is constructed with is only displayed, so the user
 * never changes it.
 */
package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmetra.psomobile.R;

/**
 * Read-only text row.
 */
public class TextField extends FormField {

    public TextField(Context context, FormAdapter form, String name, String value) {
        super(context, form, name);
        setValue(value);
    }

    @Override
    public View createView(int position, int viewType, ViewGroup parent) {
        TextView v = (TextView) getInflater().inflate(R.layout.dyn_text, parent, false);
        // A fresh view is built on every redraw, so it always shows the current value.
        v.setText(value);
        return v;
    }

    @Override
    public int compareTo(FormField field) {
        if (!(field instanceof TextField)) {
            throw new IllegalArgumentException();
        }
        return getValue().compareTo(field.getValue());
    }

    @Override
    public int getViewType() {
        // Kept distinct from ChoiceField's 3 and NotesField's 4, and below FormAdapter's
        // getChildTypeCount of 5.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return this;
    }

}
