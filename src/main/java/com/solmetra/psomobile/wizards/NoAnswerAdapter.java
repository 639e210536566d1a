/*
 * Builds the No Answer form: a date/time field seeded from the stored attempt date, plus a notes
 * field when the address is found and group 3 has note names for its state. When notes reach
 * setText, a past or present date starts a background thread that stores one case note for all the
 * fragment's defendants and records an attempt for each. Empty text saves nothing. The outcome
 * goes to NoAnswerFragment's static listener, and the wizard finishes from there.
 */
package com.solmetra.psomobile.wizards;

import android.widget.ExpandableListView;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.CaseNote;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.data.Visit;
import com.solmetra.psomobile.dynamicgui.DateTimeField;
import com.solmetra.psomobile.dynamicgui.FormAdapter;
import com.solmetra.psomobile.dynamicgui.NotesField;
import com.solmetra.psomobile.dynamicgui.TextHolder;
import com.solmetra.psomobile.settings.AppPreferences;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * This class implements a list adapter for dynamic No Answer wizard controls.
 */
public class NoAnswerAdapter extends FormAdapter implements TextHolder {
    private final AppPreferences preferences;
    private final NoAnswerFragment owner;
    final DateTimeField dateField;
    /**
     * Stays null when the address lookup fails or no note names exist, so expandNotes, appendNote
     * and resetNotes all check it first.
     */
    NotesField notesField;

    NoAnswerAdapter(NoAnswerFragment owner, ExpandableListView view) {
        super(owner.getActivity(), view);
        this.owner = owner;
        preferences = new AppPreferences(owner.getActivity());
        dateField = new DateTimeField(owner.getActivity(), this, "Date/Time", preferences.getAttemptDate());
        dateField.setLabel("DATE");
        addField(dateField);
        AddressDatabase db = preferences.getJobDatabase();
        ServiceAddress addr = db.getAddress(owner.getAddressId());
        if (addr != null) {
            // Note names are looked up by the address's state in group 3.
            List<String> notes = db.getServiceNoteNames(3, addr.state);
            if (!notes.isEmpty()) {
                notesField = new NotesField(owner, this, "Notes", notes.toArray(new String[0]), this);
                notesField.setLabel("NOTES");
                addField(notesField);
            }
        }
    }

    /**
     * Runs on a background thread started by setText. All defendants share one note: its header
     * fields come from the first defendant, and each defendant's jobId is appended to jobIds and
     * has an attempt recorded.
     */
    private void submitAnswers(String text) {
        CaseNote note = null;
        AddressDatabase db = preferences.getJobDatabase();
        for (Visit defendant: owner.getDefendants()) {
            if (note == null) {
                note = new CaseNote();
                note.localAttemptKey = -2L;
                note.addressId = owner.getAddressId();
                note.caseId = defendant.caseId;
                note.noteDate = dateField.getDate();
                note.noteText = text;
                note.jobIds = new JSONArray();
            }
            note.jobIds.put(defendant.jobId);
            // Each defendant gets its own attempt record, even though they all share the single
            // note built above.
            preferences.recordAttempt(defendant.jobId, true, false);
        }
        db.insertNote(note);
        // The static listener is read into a local once, so a clear between the null check and the
        // call cannot turn it null; the call runs on this background thread.
        NoAnswerFragment.NoAnswerListener callback = NoAnswerFragment.listener;
        if (callback != null) {
            callback.onNotesSaved(text);
        }
    }

    @Override
    public synchronized void setText(String value) {
        // Empty text saves nothing and reports "" to the listener, which finishes the wizard
        // without RESULT_FIRST_USER.
        if (value.isEmpty()) {
            NoAnswerFragment.NoAnswerListener callback = NoAnswerFragment.listener;
            if (callback != null) {
                callback.onNotesSaved("");
            }
            return;
        }

        // after is strict, so a date equal to now passes while one a minute ahead shows the toast
        // and saves nothing.
        if (dateField.getDate().after(new Date())) {
            AppUtils.showToast(owner.getActivity(), "Invalid note date");
            return;
        }

        // Submit the notes in the background.
        new Thread(() -> submitAnswers(value)).start();
    }

    void expandNotes() {
        if (notesField != null) {
            // The notes field's index in the field list is mapped to its list group, which is then
            // expanded so the notes open when the form is shown.
            int i = fields.indexOf(notesField);
            int j = toGroupPosition(i);
            listView.expandGroup(j);
        }
    }

    void appendNote(String note) {
        if (notesField != null) {
            notesField.appendText(note);
        }
    }

    public void resetNotes() {
        if (notesField != null) {
            // With a notes field, its submit handles the entered text; without one, setText("")
            // reports empty notes straight to the listener.
            notesField.submit();
        } else {
            setText("");
        }
    }

    @Override
    public String getText() {
        // Returns the fixed string "Submit", never the entered notes.
        return "Submit";
    }
}
