package com.solmetra.psomobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * A banner shown at the top of an activity's content until it is hidden. NoticeQueueHandler
 * queues, shows and removes it.
 */
public class AppMessage {
    /**
     * Set by NoticeQueueHandler to fades when left null.
     */
    Animation inAnimation;
    Animation outAnimation;
    /**
     * Higher priorities are shown first.
     */
    int priority;

    private final Activity activity;
    private final View view;

    public static class MessageStyle {
        final int textColor;
        final int backgroundColorRes;

        /**
         * textColor is a colour value, backgroundColorRes a colour resource id.
         */
        public MessageStyle(int textColor, int backgroundColorRes) {
            this.textColor = textColor;
            this.backgroundColorRes = backgroundColorRes;
        }
    }

    private AppMessage(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @SuppressWarnings("deprecation")
    public static AppMessage create(Activity activity, CharSequence text, MessageStyle style) {
        View view = activity.getLayoutInflater().inflate(R.layout.app_message, null);
        TextView message = (TextView) view.findViewById(android.R.id.message);
        message.setText(text);
        message.setTextColor(style.textColor);
        view.setBackgroundColor(activity.getResources().getColor(style.backgroundColorRes));
        return new AppMessage(activity, view);
    }

    public View getView() {
        return view;
    }

    public void show() {
        NoticeQueueHandler.getInstance(activity).enqueue(this);
    }

    public void hide() {
        NoticeQueueHandler.getInstance(activity).dismiss(this);
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * Removed from its parent once hidden, so a new banner on the next resume does not stack on
     * an old one.
     */
    boolean isPersistent() {
        return true;
    }

    /**
     * Null: the banner goes into the activity's content view.
     */
    ViewGroup getContainer() {
        return null;
    }

    ViewGroup.LayoutParams getLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * -1: shown until hidden.
     */
    int getDuration() {
        return -1;
    }

    boolean isShowing() {
        return view.getParent() != null;
    }
}
