package com.solmetra.psomobile.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.solmetra.psomobile.R;

/**
 * A {@link CheckBoxPreference} that allows executing a callback when it
 * has been tapped, flung or long-pressed
 */

class RadioButtonPreference extends CheckBoxPreference
    implements GestureDetector.OnGestureListener
{
    /**
     * The most recently bound row view, used for long-press feedback; each bind replaces it.
     */
    private View _boundView;
    private GestureDetector _gestureDetector;
    private SelectionListener _listener = null;

    private RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Not persisted, so the checked state lives only in memory.
        setPersistent(false);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    private RadioButtonPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    /**
     * The only public constructor; null attrs give the default checkbox preference style.
     */
    public RadioButtonPreference(Context context)
    {
        this(context, null);
    }

    private boolean handleTouch(View view, MotionEvent motionEvent)
    {
        _gestureDetector.onTouchEvent(motionEvent);
        // Consumes every touch, so the view's own click handling never runs. Taps reach the owner
        // only through onSingleTapUp.
        return true;
    }

    /**
     * Provide haptic (vibration) or audio feedback when user performs a touch
     * @param view - The view that was pressed
     */
    private void sendAccessibilityOrHapticFeedback(View view)
    {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // If accessibility services are enabled then send an accessibility event (audio feedback)
        if (accessibilityManager.isEnabled())
        {
            // Create the event
            AccessibilityEvent event = AccessibilityEvent.obtain();
            // Reported as a long click because this is only called from onLongPress.
            event.setEventType(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);

            // Set event text
            view.onInitializeAccessibilityEvent(event);
            view.dispatchPopulateAccessibilityEvent(event);

            // Send it
            accessibilityManager.sendAccessibilityEvent(event);
        }
        // Else send haptic feedback (vibrate)
        else if (view.isHapticFeedbackEnabled())
        {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    void setListener(SelectionListener listener)
    {
        this._listener = listener;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        _boundView = view;

        // Allow title text to wrap to multiple lines
        TextView titleTextView = (TextView) view.findViewById(android.R.id.title);

        if (titleTextView != null)
        {
            titleTextView.setSingleLine(false);
            titleTextView.setMaxLines(3);
        }

        // Route touches through the gesture detector
        _gestureDetector = new GestureDetector(view.getContext(), this);
        view.setOnTouchListener((v, event) -> handleTouch(v, event));
    }

    @Override
    public void onClick()
    {
        super.onClick();
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // handleTouch ignores the detector's result, so this value changes nothing.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if (_listener != null)
        {
            _listener.onItemFlung(this);
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // _boundView is set in onBindView, which runs before any touch can arrive.
        sendAccessibilityOrHapticFeedback(_boundView);

        if (_listener != null)
        {
            _listener.onItemLongPress(this);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // With no listener set, the tap is reported as not handled.
        boolean retval = false;

        if (_listener != null)
        {
            _listener.onItemTapped(this);
            retval = true;
        }

        return retval;
    }

    /**
     * Listener for selection of a {@link RadioButtonPreference} item
     */
    public interface SelectionListener
    {
        /**
         * Called when an item is long-pressed
         * @param preference - the {@link RadioButtonPreference} that was long-pressed
         */
        void onItemLongPress(RadioButtonPreference preference);

        /**
         * Called when an item is tapped
         * @param preference - The {@link RadioButtonPreference} that was tapped
         */
        void onItemTapped(RadioButtonPreference preference);

        /**
         * Called when an item is flung
         * @param preference - The {@link RadioButtonPreference} that was flung.
         */
        void onItemFlung(RadioButtonPreference preference);
    }
}
