/*
 * Shows outbound messages in an expandable list in which each message is a group with a single
 * child holding its text. A group header shows the type name, in bold until the message is read,
 * and a confirmed or not-confirmed label. Building a child view reports the read to the listener.
 * The confirm button reports to the listener, sets the flag and redraws. The adapter changes the
 * OutboundMessage objects in the list it was given, which the caller also holds.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solmetra.psomobile.data.OutboundMessage;

import java.util.List;

public class MessageListAdapter extends BaseExpandableListAdapter {

    public MessageListAdapter(Context context, List<OutboundMessage> messages, MessageActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions: group index and child index.
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each message has exactly one child, its full text, as getChild returns.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return messages.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return messages.get(groupPosition).text;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return messages.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Building the child view is what marks a message read. The listener runs before isRead
        // is set, because the fragment only records a read while the flag is still false.
        final OutboundMessage msg = messages.get(groupPosition);
        listener.onMessageRead(groupPosition);
        msg.isRead = true;
        View msgView = inflater.inflate(R.layout.message_list_item, parent, false);
        TextView subjectView = msgView.findViewById(R.id.message_subject);
        subjectView.setText(msg.typeName);
        TextView messageContentView = msgView.findViewById(R.id.message_content_text);
        messageContentView.setText(msg.text);
        final Button btnConfirm = msgView.findViewById(R.id.btnConfirm);
        // The confirm button appears only on unconfirmed messages. The click lambda captures this
        // group's position and message object.
        if (!msg.isConfirmed) {
            btnConfirm.setVisibility(View.VISIBLE);
            btnConfirm.setOnClickListener((v) -> onConfirmClicked(groupPosition, msg, v));
        } else {
            btnConfirm.setVisibility(View.GONE);
        }
        return msgView;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        // Header rows reuse a recycled view and inflate only when none is given.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_list_header, parent, false);
        }
        OutboundMessage msg = messages.get(groupPosition);
        TextView subjectView = convertView.findViewById(R.id.message_subject);
        // Bold marks unread. Because building the child sets isRead, the header turns normal the
        // next time it is drawn.
        if (msg.isRead) {
            subjectView.setTypeface(null, Typeface.NORMAL);
        } else {
            subjectView.setTypeface(null, Typeface.BOLD);
        }
        subjectView.setText(msg.typeName);
        TextView sendText = convertView.findViewById(R.id.message_confirmed);
        if (msg.isConfirmed) {
            sendText.setTextColor(context.getResources().getColor(R.color.loginbtn));
            sendText.setText("Confirmed");
        } else {
            sendText.setTextColor(context.getResources().getColor(R.color.orange));
            sendText.setText("Not confirmed");
        }
        return convertView;
    }

    /**
     * The listener is told first, then the local flag is set. notifyDataSetChanged redraws, so the
     * header shows "Confirmed" and the button is hidden.
     */
    private void onConfirmClicked(int idx, final OutboundMessage msg, View v) {
        listener.onMessageConfirmed(idx);
        msg.isConfirmed = true;
        this.notifyDataSetChanged();
    }

    private final LayoutInflater inflater;
    private final List<OutboundMessage> messages;
    private final MessageActionListener listener;
    private final Context context;

    /**
     * The idx arguments are group positions in the list the adapter was built with.
     */
    protected interface MessageActionListener {

        public void onMessageRead(int idx);
        public void onMessageConfirmed(int idx);

    }
}
