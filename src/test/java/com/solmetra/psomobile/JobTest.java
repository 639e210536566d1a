package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.solmetra.psomobile.sync.SyncScreen;

import stubserver.StubServer;

/**
 * Shared by the job tests: a fresh stub server for each test, the app pointed at it, the app's
 * static state reset after each test, and waiting for the request threads while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /** Static state that outlives a test in the same class loader: class, field, value after a test. */
    private static final Object[][] STATICS = {
            {"com.solmetra.psomobile.data.AddressDatabase", "instance", null},
            {"com.solmetra.psomobile.server.WebServiceTask", "lastCallFailed", false},
            {"com.solmetra.psomobile.sync.SyncManager", "syncRunning", false},
            {"com.solmetra.psomobile.sync.SyncBroadcastReceiver", "localBroadcastManager", null},
            {"com.solmetra.psomobile.SyncHelper", "syncConfirmed", false},
            {"com.solmetra.datamatrixscanner.ScanResultReceiver", "broadcastManager", null},
            {"com.solmetra.datamatrixscanner.ScanControlReceiver", "broadcastManager", null},
            {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null},
    };

    protected StubServer stub;
    protected Application app;
    /** The activity in front; the one before it is paused and stopped, as Android does. */
    protected ActivityController<? extends Activity> front;

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start(0);
        System.setProperty("pso.baseUrl", stub.baseUrl());
        System.setProperty("pso.errorReportUrl", stub.baseUrl() + "/reportserviceerror");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStub() throws Exception {
        Method cancelAutoSync = PsoApplication.class.getDeclaredMethod("cancelScheduler");
        cancelAutoSync.setAccessible(true);
        cancelAutoSync.invoke(null);
        stub.stop();
        for (Object[] s : STATICS) {
            Field field = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
            field.setAccessible(true);
            field.set(null, s[2]);
        }
    }

    /** Runs the main looper, giving the request threads time, until the condition holds (20 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("condition not met in time");
    }

    /** Creates and resumes the activity that the app started last, as Android would; checks its type. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Creates and resumes an activity in front of the one there, which is paused, stopped, and destroyed if finishing. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (front != null) {
            front.pause().stop();
            if (front.get().isFinishing()) {
                front.destroy();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        front = controller;
        return controller.get();
    }

    /** Opens LoginScreen and logs in as a user would; the screen it opens next is left to next(). */
    protected LoginScreen login(String user, String password) {
        LoginScreen screen = launch(LoginScreen.class, null);
        ((EditText) screen.findViewById(R.id.edUserName)).setText(user);
        ((EditText) screen.findViewById(R.id.edPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        return screen;
    }

    /** Waits for the app to start its next activity, then creates it as next() does. */
    protected <T extends Activity> T awaitNext(Class<T> type) {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(type);
    }

    /** A first login of the seeded user: LoginScreen, then the sync at login (SyncScreen), then MainScreen. */
    protected MainScreen loginAndSync() {
        login("jsmith", "secret1");
        awaitNext(SyncScreen.class);
        return awaitNext(MainScreen.class);
    }

    /** Taps a dialog button; its listener runs from the main looper. */
    protected static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing alert with this message, or null. */
    protected static AlertDialog shownAlert(String message) {
        return shownAlert(d -> message.equals(String.valueOf(shadowOf(d).getMessage())));
    }

    /** The showing alert that passes the test, or null; other dialogs may have come before or after it. */
    protected static AlertDialog shownAlert(Predicate<AlertDialog> test) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog alert && alert.isShowing() && test.test(alert)) {
                return alert;
            }
        }
        return null;
    }

    /** How many requests the stub has had for this call: the path's segments from the call's name on, such as "GetPhoto/1/903". */
    protected int requests(String call) {
        synchronized (stub.data()) {
            return (int) stub.list("requests").stream().filter(r -> (r.get("Path") + "/").contains("/" + call + "/")).count();
        }
    }

    /** A thread that waits for a lock inside this method of the app. */
    protected static Thread blockedIn(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals(method))) return t.getKey();
        return null;
    }

    /** The device on Wi-Fi (Robolectric starts it on mobile data). */
    protected void wifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
