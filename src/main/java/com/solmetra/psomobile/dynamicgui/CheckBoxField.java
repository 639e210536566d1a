/*
 * Form field backed by a CheckBox that keeps its state twice: in the boolean checked and in the
 * string value, which is always "Yes" or "No". Every incoming string goes through normalizeBoolean
 * and Boolean.parseBoolean before both are set. This keeps the two in step whether updateValue
 * (which fires field events) or setValue (which does not) is used.
 */
package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solmetra.psomobile.R;

import java.util.Locale;

public class CheckBoxField extends FormField {

    private boolean checked;
    private final String text;

    public CheckBoxField(Context context, FormAdapter form, String name, String label, boolean isChecked) {
        super(context, form, name);
        text = label;
        checked = isChecked;
        setValue(Boolean.toString(isChecked));
    }

    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        checked = isChecked;
        updateValue(Boolean.toString(isChecked));
    }

    /**
     * Maps "yes" and "no" in any case to "true" and "false" and passes other text through
     * unchanged. parseBoolean then reads "TRUE" as true, and reads "1" or "" as false.
     */
    private String normalizeBoolean(String source) {
        String result = source;
        if (0 == source.toLowerCase(Locale.US).compareTo("yes")) {
            result = "true";
        } else {
            if (0 == source.toLowerCase(Locale.US).compareTo("no")) {
                result = "false";
            }
        }
        return result;
    }

    @Override
    public View createView(int position, int viewType, ViewGroup parent) {
        CheckBox v = (CheckBox) getInflater().inflate(R.layout.dyn_checkbox, parent, false);

        v.setText(text);
        v.setChecked(checked);

        // A user tap reaches updateValue, so events fire with the new "Yes" or "No".
        v.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
        return v;
    }

    @Override
    protected boolean toggle() {
        // Flips the state through updateValue so events fire, then redraws the list so the
        // CheckBox shows the new state.
        updateValue(Boolean.toString(!checked));
        getForm().notifyDataSetChanged();
        return true;
    }

    @Override
    public void updateValue(String newValue) {
        checked = Boolean.parseBoolean(normalizeBoolean(newValue));
        super.updateValue(checked ? "Yes" : "No");
    }

    @Override
    public void setValue(String newValue) {
        checked = Boolean.parseBoolean(normalizeBoolean(newValue));
        super.setValue(checked ? "Yes" : "No");
    }

    @Override
    public int compareTo(FormField field) {
        if(!(field instanceof CheckBoxField)) {
            throw new IllegalArgumentException();
        }
        CheckBoxField checkField = (CheckBoxField) field;
        // Unchecked sorts before checked, and equal states give 0. Any other field type is
        // rejected.
        if(checked) {
            if(checkField.checked) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return checkField.checked ? -1 : 0;
        }
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this;
    }

}
