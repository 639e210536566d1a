package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solmetra.psomobile.R;

/**
 * Pick-one row. The value is the chosen text.
 */
public class ChoiceField extends FormField {

    private String[] choices;

    public ChoiceField(Context context, FormAdapter form, String name, String[] choices) {
        super(context, form, name);
        // Null until fireEvents supplies the choices.
        this.choices = choices;
    }

    /**
     * Takes terms as the new choices before firing the events.
     */
    @Override
    public void fireEvents(String[] terms) {
        choices = terms;
        super.fireEvents(terms);
    }

    private void onChoiceChanged(RadioGroup group, int checkedId) {
        if (checkedId >= 0 && checkedId < choices.length) {
            updateValue(choices[checkedId]);
            getForm().notifyDataSetChanged();
        }
    }

    @Override
    public View createView(int position, int viewType, ViewGroup parent) {
        RadioGroup v = (RadioGroup) getInflater().inflate(R.layout.dyn_choice, parent, false);
        if (choices != null) {
            for (int i = 0; i < choices.length; i++) {
                RadioButton button = (RadioButton) getInflater().inflate(R.layout.dyn_choice_item, v, false);
                // The index is the id, so the checked id picks the choice.
                button.setId(i);
                button.setText(choices[i]);
                v.addView(button);
                if (choices[i].equals(value)) {
                    v.check(i);
                }
            }
        }
        // Attached after the current value is checked, so drawing fires no events.
        v.setOnCheckedChangeListener(this::onChoiceChanged);
        return v;
    }

    @Override
    public int compareTo(FormField field) {
        if (!(field instanceof ChoiceField)) {
            throw new IllegalArgumentException();
        }
        return getValue().compareTo(field.getValue());
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return this;
    }

}
