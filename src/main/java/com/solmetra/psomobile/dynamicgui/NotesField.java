/*
 * Builds the notes editor for an expandable form list. Each edit goes straight into the field's
 * value. The canned-note dialog appends to that value and redraws the list, so the rebuilt editor
 * shows the new line. Speech input is started on the host fragment, and the fragment receives the
 * recognized text. The keyboard is hidden when FormAdapter collapses the group.
 */
package com.solmetra.psomobile.dynamicgui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.R;

/**
 * Free-text notes row. Canned notes and speech results are appended to the text. With a holder,
 * a submit button hands the text to it.
 */
public class NotesField extends FormField {

    /**
     * Speech input is started through the fragment, so the result reaches the fragment rather than
     * the activity.
     */
    private final Fragment fragment;
    private final String[] cannedNotes;
    /**
     * May be null; createView then hides the submit button.
     */
    private final TextHolder holder;
    private final InputMethodManager inputMethodManager;

    public NotesField(Fragment fragment, FormAdapter form, String name, String[] cannedNotes, TextHolder holder) {
        super(fragment.getActivity(), form, name);
        this.fragment = fragment;
        this.cannedNotes = cannedNotes;
        this.holder = holder;
        // getSystemService can return null, which is why onFocusLost checks this field.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Adds the text as a new line and redraws the list.
     */
    public void appendText(String text) {
        // An empty value takes the text alone; otherwise a newline joins them, e.g. "Knocked" plus
        // "No answer" gives "Knocked\nNo answer".
        updateValue(value.isEmpty() ? text : value + "\n" + text);
        getForm().notifyDataSetChanged();
    }

    /**
     * Hands the current text to the holder.
     */
    public void submit() {
        holder.setText(getValue());
    }

    private void pickCannedNote(View v) {
        // The dialog's item index is the same as the cannedNotes index.
        new AlertDialog.Builder(getContext())
                .setItems(cannedNotes, (dialog, which) -> appendText(cannedNotes[which]))
                .show();
    }

    /**
     * The host fragment receives the result under request code 600.
     */
    private void startSpeech(View v) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            fragment.startActivityForResult(intent, 600);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(getContext(), "Speech input is not available");
        }
    }

    @Override
    public View createView(int position, int viewType, ViewGroup parent) {
        View v = getInflater().inflate(R.layout.dyn_notes, parent, false);

        EditText text = (EditText) v.findViewById(R.id.edNotes);
        // Set before the watcher is attached, so redrawing fires no events.
        text.setText(value);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the value changes here, with no notifyDataSetChanged. The header's value
                // text refreshes when the group collapses, because onGroupCollapse redraws the
                // list.
                updateValue(s.toString());
            }
        });

        v.findViewById(R.id.btnCannedNotes).setOnClickListener(this::pickCannedNote);
        v.findViewById(R.id.btnSpeak).setOnClickListener(this::startSpeech);

        Button submit = (Button) v.findViewById(R.id.btnNotesSubmit);
        if (holder != null) {
            // The holder supplies the button's label as well as receiving the text.
            submit.setText(holder.getText());
            submit.setOnClickListener(view -> submit());
        } else {
            submit.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    protected void onFocusLost(int position) {
        if (null != inputMethodManager) {
            // Uses the list view's window token, since each redraw replaces the EditText.
            inputMethodManager.hideSoftInputFromWindow(getForm().listView.getWindowToken(), 0);
        }
    }

    @Override
    public int compareTo(FormField field) {
        if (!(field instanceof NotesField)) {
            throw new IllegalArgumentException();
        }
        // Orders by text. Comparing against any field that is not a NotesField throws.
        return getValue().compareTo(field.getValue());
    }

    @Override
    public int getViewType() {
        // Must stay distinct from the other fields' types and below FormAdapter's
        // getChildTypeCount of 5.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        // Each group has one child, so the position is ignored.
        return this;
    }

}
