/*
 * Text form field shown as a single-line or multi-line EditText. Each edit is copied into value
 * through updateValue, so field events fire on every keystroke. Pressing Done tells the form which
 * position finished. Losing focus hides the keyboard and trims surrounding whitespace from the
 * value.
 */
package com.solmetra.psomobile.dynamicgui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetra.psomobile.R;

public class EditTextField extends FormField {

    /**
     * Replaced by the multi-line layout when isTextArea is true.
     */
    private int layoutId = R.layout.dyn_edittext;

    private final InputMethodManager inputMethodManager;

    public EditTextField(Context context, FormAdapter form, String name, boolean isTextArea) {
        super(context, form, name);

        if(isTextArea) {
            layoutId = R.layout.dyn_edittext_multiline;
        }

        // This runs while the events list is still empty, so no events fire here.
        updateValue("");
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private boolean onEditorAction(int position, TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            getForm().onEditorDone(position);
        }
        // Returning false lets the EditText still apply its default Done handling after the form
        // is told.
        return false;
    }

    @Override
    public View createView(int position, int viewType, ViewGroup parent) {
        EditText v = (EditText) getInflater().inflate(layoutId, parent, false);

        v.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The stored text is restored before the watcher is attached, so filling the view does not
        // fire events.
        v.setText(value);

        v.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValue(s.toString());
            }
        });

        v.setOnEditorActionListener((view, actionId, keyEvent) -> onEditorAction(position, view, actionId, keyEvent));

        // Every newly created view asks for focus. The keyboard is requested only if focus was
        // granted and the input manager exists.
        if(v.requestFocus()) {
            if(null != inputMethodManager) {
                inputMethodManager.showSoftInput(	v, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        return v;
    }

    @Override
    protected void onFocusLost(int position) {
        if(null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(getForm().listView.getWindowToken(), 0);
        }
        // Trimming goes through updateValue, so events fire again with the trimmed text.
        updateValue(getValue().trim());
    }

    @Override
    public int compareTo(FormField field) {
        if(!(field instanceof EditTextField)) {
            throw new IllegalArgumentException();
        }
        EditTextField editField = (EditTextField) field;
        // Plain case-sensitive String ordering of the two values.
        return getValue().compareTo(editField.getValue());
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return this;
    }

}
