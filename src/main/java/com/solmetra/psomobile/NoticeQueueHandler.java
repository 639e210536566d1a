/*
 * Queues and shows per-activity notices, ordering waiting ones by priority with the highest first.
 * enqueue adds a notice and calls showNext, which posts DISPLAY_IN when the head notice is not
 * showing yet. show attaches the view, fades it in and, for a finite duration, posts END_DISPLAY.
 * That leads to dismiss, then animateOut, then a DISPLAY_OUT that checks the queue again. Notices
 * with duration -1 move to the displayed queue and stay until they are dismissed. Handlers live in
 * a map keyed weakly by activity and are cleared when the lifecycle tracker sees their activity
 * destroyed.
 */
package com.solmetra.psomobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.WeakHashMap;

/**
 * Internal message handler class for {@link AppMessage}s.
 *
 */
class NoticeQueueHandler extends Handler implements Comparator<AppMessage> {
    /**
     * One shared instance is created lazily in registerLifecycle.
     */
    interface LifecycleRegistrar {
        void register(Application app);
    }

    /**
     * Keyed weakly by activity, created lazily and used only inside the synchronized static
     * methods.
     */
    private static WeakHashMap<Activity, NoticeQueueHandler> activityHandlers;

    private static LifecycleRegistrar lifecycleRegistrar;
    /**
     * Ordered by compare, highest priority first. Only the head is ordered, which is why showNext
     * reads it with peek.
     */
    private final Queue<AppMessage> pendingQueue = new PriorityQueue<>(1, NoticeQueueHandler.this);
    /**
     * Holds shown notices whose duration is -1. Notices with a finite duration stay in
     * pendingQueue while they show.
     */
    private final Queue<AppMessage> displayedQueue = new LinkedList<>();

    private static class ExitAnimationListener implements Animation.AnimationListener {
        private final AppMessage notice;

        private ExitAnimationListener(AppMessage notice) {
            this.notice = notice;
        }

        public void onAnimationStart(Animation a) {}

        public void onAnimationEnd(Animation animation) {
            final View view = notice.getView();
            // A persistent view is removed through a post, outside this animation callback. Any
            // other view is only hidden and stays attached, so show can reuse it without adding it
            // again.
            if (notice.isPersistent()) {
                final ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.post(() -> parent.removeView(view));
                }
            } else {
                view.setVisibility(View.GONE);
            }
        }

        public void onAnimationRepeat(Animation a) {}
    }

    void enqueue(AppMessage notice) {
        pendingQueue.add(notice);
        // Platform fade animations are loaded only when the notice has none of its own.
        if (null == notice.inAnimation) {
            notice.inAnimation = AnimationUtils.loadAnimation(notice.getActivity(),
                    android.R.anim.fade_in);
        }
        if (null == notice.outAnimation) {
            notice.outAnimation = AnimationUtils.loadAnimation(notice.getActivity(),
                    android.R.anim.fade_out);
        }

        showNext();
    }

    void dismiss(AppMessage notice) {
        // Only tracked notices are handled, so after the first call, more calls for the same
        // notice do nothing.
        if (pendingQueue.contains(notice) || displayedQueue.contains(notice)) {
            // Scheduled messages for this notice are dropped, so it is not shown or dismissed
            // again later.
            removeMessages(DISPLAY_OUT, notice);
            removeMessages(DISPLAY_IN, notice);
            removeMessages(END_DISPLAY, notice);

            pendingQueue.remove(notice);
            displayedQueue.remove(notice);

            animateOut(notice);
        }
    }

    @Override
    public int compare(AppMessage obj1, AppMessage obj2) {
        return compareInts(obj1.priority, obj2.priority);
    }

    @Override
    public void handleMessage(Message msg) {
        final AppMessage msgNotice;
        switch (msg.what) {
            case END_DISPLAY:
                dismiss((AppMessage) msg.obj);
                break;

            case DISPLAY_IN:
                msgNotice = (AppMessage) msg.obj;
                show(msgNotice);
                break;

            // DISPLAY_OUT carries no notice. It only checks the queue again.
            case DISPLAY_OUT:
                showNext();
                break;

            default:
                super.handleMessage(msg);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, LifecycleRegistrar {
        private WeakReference<Application> applicationRef;

        @Override
        public void register(Application app) {
            // The same application is skipped by identity, so callbacks are not registered twice.
            if (applicationRef != null && applicationRef.get() == app) {
                return;
            }

            applicationRef = new WeakReference<>(app);
            app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.this);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying an activity drops its handler and clears all of its notices.
            NoticeQueueHandler.removeForActivity(activity);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the creating thread, so getInstance must run
     * on a thread that has one.
     */
    private NoticeQueueHandler() {}


    private void show(AppMessage notice) {
        final View plate = notice.getView();
        // The view is attached only once. A view hidden by an earlier exit animation is still
        // attached and is reused.
        if (plate.getParent() == null) {
            final ViewGroup container = notice.getContainer();
            final ViewGroup.LayoutParams lp = notice.getLayoutParams();

            if (container != null) {
                // A given container is used when present, otherwise the activity content.
                container.addView(plate, lp);
            } else {
                notice.getActivity().addContentView(plate, lp);
            }
        }

        // Any running animation, such as an unfinished fade-out, is cleared before the fade-in
        // starts.
        plate.clearAnimation();
        plate.startAnimation(notice.inAnimation);

        if (plate.getVisibility() != View.VISIBLE) {
            plate.setVisibility(View.VISIBLE);
        }

        // Example: duration 3000 posts END_DISPLAY after 3000 ms. Duration -1 moves the notice to
        // displayedQueue and schedules nothing.
        final int duration = notice.getDuration();
        if (duration != -1) {
            final Message outMsg = obtainMessage(END_DISPLAY, notice);
            sendMessageDelayed(outMsg, duration);
        } else if (pendingQueue.remove(notice)) {
            displayedQueue.add(notice);
        }
    }

    private void clearAll() {
        // Scheduled messages are removed first and the queues are cleared last. A DISPLAY_OUT
        // posted by a dismissal therefore finds an empty queue and returns.
        removeMessages(DISPLAY_OUT);
        removeMessages(DISPLAY_IN);
        removeMessages(END_DISPLAY);

        dismissAll();
        pendingQueue.clear();
        displayedQueue.clear();
    }

    private void dismissAll() {
        // Notices are copied into a set first, because dismiss removes from the queues being
        // iterated. The set also merges duplicate entries.
        final Collection<AppMessage> displayed = new HashSet<>();
        collectVisible(pendingQueue, displayed);
        collectVisible(displayedQueue, displayed);
        for (AppMessage notice : displayed) {
            dismiss(notice);
        }
    }

    private void showNext() {
        if (pendingQueue.isEmpty()) {
            return;
        }

        final AppMessage msg = pendingQueue.peek();

        // A head that is already showing with duration -1 schedules nothing. It leaves only when
        // it is dismissed.
        if (!msg.isShowing()) {
            final Message msgIn = obtainMessage(DISPLAY_IN, msg);
            sendMessage(msgIn);
        } else if (msg.getDuration() != -1) {
            // Check the queue again once the current message and its animations have finished.
            final long displayTime = msg.getDuration()
                    + msg.inAnimation.getDuration()
                    + msg.outAnimation.getDuration();
            // Example: duration 3000 and two 500 ms fades check the queue again after 4000 ms.
            sendMessageDelayed(obtainMessage(DISPLAY_OUT), displayTime);
        }
    }

    private static void registerLifecycle(Activity activity) {
        // ActivityLifecycleCallbacks needs API 14. Below that no tracker is registered, so
        // handlers are not cleared on destroy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        if (lifecycleRegistrar == null) {
            lifecycleRegistrar = new ActivityLifecycleTracker();
        }

        lifecycleRegistrar.register(activity.getApplication());
    }

    // Higher values come first.
    private static int compareInts(int int1, int int2) {
        // The arguments are swapped for descending order. Priorities 5 and 1 give
        // Integer.compare(1, 5) < 0, so 5 comes first.
        return Integer.compare(int2, int1);
    }

    private void animateOut(AppMessage notice) {
        // dismiss is the only caller, and the notice has already left both queues, so this call
        // does nothing.
        dismiss(notice);

        final View view = notice.getView();
        final ViewGroup parent = (ViewGroup) view.getParent();

        // A detached view gets no exit animation, but DISPLAY_OUT below is still sent.
        if (parent != null) {
            // The listener is set before the animation starts, so its end hides or removes the
            // view.
            notice.outAnimation.setAnimationListener(new ExitAnimationListener(notice));

            view.clearAnimation();
            view.startAnimation(notice.outAnimation);
        }

        // The queue is checked again so the next waiting notice can show.
        sendMessage(obtainMessage(DISPLAY_OUT));
    }

    private static final int END_DISPLAY = -1040155167;
    private static final int DISPLAY_IN = -1040157475;
    private static final int DISPLAY_OUT = 794631;

    private static void collectVisible(Collection<AppMessage> source, Collection<AppMessage> target) {
        for (AppMessage notice : source) {
            // Only showing notices are dismissed. Ones that never showed are dropped when the
            // queues are cleared.
            if (notice.isShowing()) {
                target.add(notice);
            }
        }
    }

    static synchronized NoticeQueueHandler getInstance(Activity activity) {
        if (activityHandlers == null) {
            activityHandlers = new WeakHashMap<>(1);
        }

        NoticeQueueHandler handler = activityHandlers.get(activity);
        if (handler == null) {
            handler = new NoticeQueueHandler();
            // The lifecycle tracker is registered once for each new handler, and it ignores an
            // application it already holds.
            registerLifecycle(activity);
            activityHandlers.put(activity, handler);
        }

        return handler;
    }

    static synchronized void removeForActivity(Activity activity) {
        if (activityHandlers == null) {
            return;
        }

        // The handler is removed from the map before its notices and scheduled messages are
        // cleared.
        final NoticeQueueHandler handler = activityHandlers.remove(activity);
        if (handler != null) {
            handler.clearAll();
        }
    }
}
