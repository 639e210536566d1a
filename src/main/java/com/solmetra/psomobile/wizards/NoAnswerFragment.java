package com.solmetra.psomobile.wizards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.Visit;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a fragment that displays a list of notes to be entered for the No Answer wizard.
 */
public class NoAnswerFragment extends Fragment implements AbsListView.OnScrollListener {
    private ExpandableListView actionList;
    private NoAnswerAdapter adapter;
    private ArrayList<Visit> defendants;
    private int addressId;
    // Notification callback
    static NoAnswerListener listener;

    /**
     * Implemented by the host activity. onNotesSaved gets the submitted text, or "" when nothing
     * was entered. It may run on a background thread, because submitAnswers calls it from one.
     */
    public interface NoAnswerListener {
        public abstract void onNotesSaved(String notes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Speech recognition results
        if (600 == requestCode && Activity.RESULT_OK == resultCode) {
            // Each recognized alternative is appended as a separate note; a missing list adds
            // nothing.
            ArrayList<String> stringList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (stringList != null) {
                for (String str: stringList) {
                    adapter.appendNote(str);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.noanswerfragment, container, false);
        Bundle args = getArguments();
        // Falls back to -1 when no ADDRESS_ID argument is present.
        addressId = args.getInt("ADDRESS_ID", -1);
        defendants = args.getParcelableArrayList("DEFENDANTS");
        actionList = (ExpandableListView)view.findViewById(R.id.lvWizardActions);
        actionList.setOnScrollListener(this);
        adapter = new NoAnswerAdapter(this, actionList);
        // Restored values go into the fields before the adapter is attached. A missing key
        // restores "". Either field may be absent.
        if (savedInstanceState != null) {
            if (adapter.dateField != null) {
                adapter.dateField.updateValue(savedInstanceState.getString("DATE", ""));
            }
            if (adapter.notesField != null) {
                adapter.notesField.updateValue(savedInstanceState.getString("NOTES", ""));
            }
        }
        actionList.setAdapter(adapter);
        // This does nothing when the address has no notes field.
        adapter.expandNotes();
        return view;
    }

    /**
     * Returns the address ID of the notes to be submitted.
     */
    int getAddressId() {
        return addressId;
    }

    /**
     * Returns the defendants of the notes to be submitted.
     */
    List<Visit> getDefendants() {
        return defendants;
    }

    /**
     * Submits the entered notes.
     */
    public void submitNotes() {
        // With no notes field, which is the case when the address is unknown or its state has no
        // note names, there is nothing to submit: empty notes let the host finish.
        adapter.resetNotes();
    }

    /**
     * Connects a callback to the fragment.
     */
    public void setListener(NoAnswerListener listener) {
        // The listener is static, so it is shared by every instance. The last caller wins, and the
        // listener stays set until onNotesSaved clears it.
        NoAnswerFragment.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (adapter.dateField != null) {
            outState.putString("DATE", adapter.dateField.getValue());
        }
        if (adapter.notesField != null) {
            outState.putString("NOTES", adapter.notesField.getValue());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the user starts dragging, focus is taken from the focused row.
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            View focus = actionList.getFocusedChild();
            if (focus != null) {
                focus.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
