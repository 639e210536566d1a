/*
 * Lists stored outbound messages in an expandable list and writes read and confirm actions back to
 * the database. Messages are loaded from the repository on a background thread at start, and again
 * whenever performSync is called. The adapter is then built on the UI thread. The adapter calls
 * back here with group positions that index the same list. Recording a read recounts unread
 * messages and passes the count to the hosting activity and the app badge. Only one group stays
 * expanded at a time.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.OutboundMessage;
import com.solmetra.psomobile.sync.SyncBaseFragment;

import java.util.List;

public class MessagesFragment extends SyncBaseFragment
    implements MessageListAdapter.MessageActionListener {

    @Override
    public void onAttach(Context context) {
        // The database instance comes from the attaching context, and every load and callback
        // below uses it.
        repository = AddressDatabase.getInstance(context);
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.homescreen_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messagesscreen, container, false);
        // Without this call onCreateOptionsMenu is not used and the logout and sync items never
        // appear.
        setHasOptionsMenu(true);
        listView = v.findViewById(R.id.lvMessages);
        View emptyView = v.findViewById(R.id.empty_list_item);
        // The empty view is shown while the list has no adapter or no messages, including before
        // the first load finishes.
        listView.setEmptyView(emptyView);
        listView.setOnGroupExpandListener(this::onGroupExpanded);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.btnLogout:
                SyncHelper.confirmLogout(getActivity());
                return true;
            case R.id.btnSync:
                SyncHelper.startSync(getActivity());
                return true;
            default:
                // Other menu items return false so other handlers can still take them.
                return false;
        }
    }

    @Override
    public void onMessageConfirmed(int idx) {
        // The flag is also set here, then the confirmation is stored by message id.
        messages.get(idx).isConfirmed = true;
        // The confirmation is stored by message id, not by list position.
        repository.confirmMessage(messages.get(idx).id);
    }

    @Override
    public void performSync() {
        loadMessages();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The database query runs off the UI thread, and loadMessages hands the result back to the
        // UI thread.
        new Thread(()-> {loadMessages(); } ).start();
    }

    @Override
    public void onMessageRead(int idx) {
        OutboundMessage message = messages.get(idx);
        // Every redraw of a child calls here. Only the first, while isRead is still false, writes
        // to the database and recounts.
        if (!message.isRead) {
            message.isRead = true;
            repository.markMessageRead(message.id);
            FragmentActivity activity = getActivity();
            try {
                // The unread count is read from the database after the write above, so it already
                // excludes this message.
                int unread = repository.countUnreadMessages();
                ((UnreadCountListener) activity).onUnreadCountChanged(unread);
                PsoApplication.updateBadgeCount(unread);
            } catch (ClassCastException e) {
                // If the activity does not implement UnreadCountListener, the cast throws, this
                // log runs, and the badge update above is skipped too.
                Log.e("MsgScreen", activity.toString() + " must implement OnUpdateUnreadedMessagesListener");
            }
        }
    }

    // Keeps only one group expanded at a time.
    private void onGroupExpanded(int idx) {
        // Example: expand 2, then 5, and group 2 is collapsed and 5 is stored. Expanding 5 again
        // collapses nothing.
        if (-1 != expandedGroup && idx != expandedGroup) {
            listView.collapseGroup(expandedGroup);
        }
        expandedGroup = idx;
    }

    /**
     * Implemented by the hosting activity to receive the new unread total.
     */
    interface UnreadCountListener {
        void onUnreadCountChanged(int newCount);
    }

    private void loadMessages() {
        final List<OutboundMessage> loaded = repository.getMessages();
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the loaded list is dropped.
        if (activity == null) {
            return;
        }
        // Views may only be touched on the UI thread, so the adapter is built there, together
        // with the list that the read and confirm callbacks index.
        activity.runOnUiThread(()->setupAdapter(loaded));
    }

    private void setupAdapter(List<OutboundMessage> loaded) {
        // The posted runnable can run after the fragment was removed, when listView must not be
        // used.
        if (!isAdded()) {
            return;
        }
        // The list is replaced before the adapter is built, so the indexes the adapter passes back
        // refer to this same list.
        messages = loaded;
        adapter = new MessageListAdapter(getActivity(), messages, this);
        listView.setAdapter(adapter);
    }

    private ExpandableListView listView;
    private MessageListAdapter adapter;
    private List<OutboundMessage> messages;
    /**
     * -1 means no group has been expanded yet.
     */
    private int expandedGroup = -1;
    private AddressDatabase repository;
}
