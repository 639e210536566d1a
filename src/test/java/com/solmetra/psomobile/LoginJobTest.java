package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.solmetra.psomobile.preferences.ProgramSettingsFragment;
import com.solmetra.psomobile.proximityalerts.ProximityService;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.sync.SyncManager;
import com.solmetra.psomobile.sync.SyncScreen;

/** The login jobs from the app's start: routing, online and offline login, auto-login, version end date, logout. */
public class LoginJobTest extends JobTest {
    private static final String MUST_UPDATE = "in order to sync with the server";
    private static final String BANNER = "Application is out of date: Syncing disabled";

    @After
    public void resetSession() {
        waitUntil(() -> !SyncManager.isRunning());
        SyncScreen.pendingRestart = false;
        MainScreen.flipAnimation = false;
        prefs().edit().clear().commit();
        ProgramSettingsFragment.loadPreferenceKeys(app);
    }

    /** No stored login → LoginScreen; a remembered login → MainScreen, or SyncScreen with sync at login. */
    @Test
    public void startRoutesByTheStoredLogin() {
        startApp(LoginScreen.class);

        LoginScreen screen = openLogin().get();
        EditText user = screen.findViewById(R.id.edUserName);
        user.setText("jsmith");
        ToolTip hint = null;
        ViewGroup layout = screen.findViewById(R.id.tooltipframelayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ToolTip) hint = (ToolTip) layout.getChildAt(i);
        }
        assertEquals("Check to remember username", hint.getText().toString());
        assertEquals(app.getResources().getColor(R.color.gray_text_color), hint.getCurrentTextColor());
        tapRememberBox(user);
        assertNull(hint.getParent());
        typeAndLogin(screen, "jsmith", "secret1");
        assertNext(SyncScreen.class); // a new user's database is filled first
        assertEquals("jsmith", prefs().getString("LOGIN_USERNAME", null));

        startApp(MainScreen.class);
        setting(R.string.KEY_SYNC_AT_LOGIN, true);
        startApp(SyncScreen.class);
    }

    /** An empty field shakes without a call, a wrong password is refused, the right one greets the user. */
    @Test
    public void onlineLoginRefusesWrongInputThenGreetsWithTheFirstName() {
        ActivityController<LoginScreen> login = openLogin();
        LoginScreen screen = login.get();
        EditText user = screen.findViewById(R.id.edUserName), password = screen.findViewById(R.id.edPassword);
        typeAndLogin(screen, "", "secret1");
        assertNotNull(user.getAnimation());
        typeAndLogin(screen, "jsmith", "");
        assertNotNull(password.getAnimation());
        typeAndLogin(screen, "jsmith", "wrong");
        AlertDialog error = awaitDialog("Invalid user/password", null);
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals(List.of("/REST/Authentication.svc/IsAuthenticated/PSOMobile/jsmith/wrong"), paths());

        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        typeAndLogin(screen, "jsmith", "secret1");
        ActivityController<SyncScreen> sync = go(SyncScreen.class, login);
        MainScreen main = go(MainScreen.class, sync).get();
        TextView name = main.findViewById(R.id.tvUsername);
        waitUntil(() -> name.getText().length() > 0);
        assertEquals("John!", name.getText().toString());
        assertFalse(new AppPreferences(app).isExpired());
    }

    /** Without a network the stored credentials let the user in; anyone else is told there is no network. */
    @Test
    public void offlineLoginUsesTheStoredCredentials() {
        typeAndLogin(openLogin().get(), "jsmith", "secret1");
        assertNext(SyncScreen.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        int calls = paths().size();

        LoginScreen screen = openLogin().get(); // the app started again
        typeAndLogin(screen, "mjones", "secret2");
        AlertDialog refused = awaitDialog("No network connection", null);
        assertEquals("Cannot login", shadowOf(refused).getTitle().toString());
        typeAndLogin(screen, "jsmith", "secret1");
        assertNext(MainScreen.class);
        assertEquals(calls, paths().size());
    }

    /** Within the remain-logged-in hours the login screen goes straight on; after that much idle time a resumed screen logs out. */
    @Test
    public void autoLoginWithinTheHoursAndLogoutAfterIdling() {
        rememberedLoginForAnHour();
        int calls = paths().size();

        ActivityController<LoginScreen> login = openLogin(); // the app started again
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(calls, paths().size());
        ActivityController<MainScreen> main = go(MainScreen.class, login);

        main.pause();
        idleFor(30 * 60);
        main.resume();
        assertFalse(main.get().isFinishing());
        main.pause();
        idleFor(60 * 60 + 11);
        main.resume();
        assertTrue(main.get().isFinishing());

        shadowOf(app).clearNextStartedActivities();
        main.pause().stop().destroy();
        login.resume();
        waitUntil(() -> login.get().findViewById(R.id.edUserName) != null);
        assertEquals("jsmith", ((EditText) login.get().findViewById(R.id.edUserName)).getText().toString());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** After an idle logout the next start from the launcher reaches the login form. */
    @Test
    public void startAfterAnIdleLogoutOpensTheLoginForm() {
        rememberedLoginForAnHour();
        ActivityController<MainScreen> main = go(MainScreen.class, splash());
        main.pause();
        idleFor(60 * 60 + 11);
        main.resume();
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();

        ActivityController<SplashScreen> splash = splash();
        assertFalse(splash.get().isFinishing());
        go(LoginScreen.class, splash);
    }

    /** A past end date asks for the update, marks the app out of date and refuses every sync. */
    @Test
    public void pastVersionEndDateRefusesSync() {
        versionEndDate("01/15/2020");
        AtomicInteger refused = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("Not allowed".equals(intent.getStringExtra("SYNC_FAILED"))) refused.incrementAndGet();
            }
        }, new IntentFilter("com.solmetra.psomobile.SYNC_MSG"));
        ActivityController<LoginScreen> login = openLogin();
        typeAndLogin(login.get(), "jsmith", "secret1");
        AlertDialog prompt = awaitDialog(MUST_UPDATE, null);
        assertTrue(new AppPreferences(app).isExpired());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ActivityController<SyncScreen> sync = go(SyncScreen.class, login);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        sync.pause(); // Android closes the finished screen only once the next one runs
        MainScreen main = Robolectric.buildActivity(MainScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitUntil(() -> refused.get() == 2); // the sync screen's sync and the first auto-sync
        sync.stop().destroy();
        waitUntil(() -> shows(main.getWindow().getDecorView(), BANNER));
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.btnSync);
        awaitDialog(MUST_UPDATE, prompt);
        for (String path : paths()) assertFalse(path, path.contains("GetAllJobIds"));
    }

    /** A future end date offers the update, then reminds of the date and goes on. */
    @Test
    public void futureVersionEndDateRemindsAndGoesOn() {
        versionEndDate("12/31/2099");
        typeAndLogin(openLogin().get(), "jsmith", "secret1");
        awaitDialog("There is a newer version", null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitDialog("You must update by 12/31/2099", null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNext(SyncScreen.class);
        assertFalse(new AppPreferences(app).isExpired());
    }

    /** When the end date cannot be fetched the app counts as out of date. */
    @Test
    public void versionEndDateFailureCountsAsOutOfDate() {
        versionEndDate("soon");
        typeAndLogin(openLogin().get(), "jsmith", "secret1");
        awaitDialog(MUST_UPDATE, null);
        assertTrue(new AppPreferences(app).isExpired());
    }

    /** Logout from the menu and from back on MainScreen returns to the login form; proximity and auto-sync stop. */
    @Test
    public void logoutFromTheMenuAndFromBack() throws Exception {
        setting(R.string.KEY_CONTINUOUS_PROXIMITY_ALERTS, true);
        AtomicInteger stops = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("STOP_MONITOR", false)) stops.incrementAndGet();
            }
        }, new IntentFilter("com.solmetra.psomobile.PROXIMITY_MSG"));

        ActivityController<LoginScreen> login = openLogin();
        typeAndLogin(login.get(), "jsmith", "secret1");
        ActivityController<SyncScreen> sync = go(SyncScreen.class, login);
        ActivityController<MainScreen> main = go(MainScreen.class, sync);
        logOut(main, () -> shadowOf(main.get()).clickMenuItem(R.id.btnLogout), stops, 1);
        login.resume();

        typeAndLogin(login.get(), "jsmith", "secret1"); // a known user: no sync at login
        ActivityController<MainScreen> again = go(MainScreen.class, login);
        logOut(again, () -> again.get().onBackPressed(), stops, 2);
        login.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** Logs out on MainScreen as asked, checks what stops, and closes MainScreen as Android would. */
    private void logOut(ActivityController<MainScreen> main, Runnable ask, AtomicInteger stops, int stopCount) throws Exception {
        waitUntil(() -> {
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && ProximityService.class.getName().equals(service.getComponent().getClassName());
        });
        Field field = PsoApplication.class.getDeclaredField("scheduler");
        field.setAccessible(true);
        ScheduledExecutorService autoSync = (ScheduledExecutorService) field.get(null);
        assertFalse(autoSync.isShutdown());
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        ask.run();
        awaitDialog("Are you sure?", previous).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        waitUntil(() -> stops.get() == stopCount);
        assertTrue(autoSync.isShutdown());
        waitUntil(() -> !SyncManager.isRunning());
        shadowOf(app).clearNextStartedActivities();
        main.pause().stop().destroy();
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Stores a program setting and loads it as the app does at start. */
    private void setting(int key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) editor.putBoolean(app.getString(key), (Boolean) value);
        else editor.putString(app.getString(key), (String) value);
        editor.commit();
        ProgramSettingsFragment.loadPreferenceKeys(app);
    }

    /** "Stay logged in" 1 hour, then a first login with the remember box ticked (the sync at login comes next). */
    private void rememberedLoginForAnHour() {
        setting(R.string.KEY_REMAINLOGIN, "1");
        LoginScreen first = openLogin().get();
        tapRememberBox(typeName(first, "jsmith"));
        typeAndLogin(first, "jsmith", "secret1");
        assertNext(SyncScreen.class);
    }

    /** The app was last paused that many seconds ago. */
    private void idleFor(long seconds) {
        prefs().edit().putLong("LTIME", System.currentTimeMillis() - seconds * 1000).commit();
    }

    @SuppressWarnings("unchecked")
    private void versionEndDate(String date) {
        synchronized (stub.data()) {
            ((Map<String, Object>) ((Map<String, Object>) stub.data().get("versionEndDates")).get("Android")).put("1.0", date);
        }
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        synchronized (stub.data()) {
            for (Map<String, Object> r : stub.list("requests")) paths.add((String) r.get("Path"));
        }
        return paths;
    }

    /** Launches the app from its launcher activity and checks the screen the splash screen opens. */
    private void startApp(Class<? extends Activity> expected) {
        splash();
        assertNext(expected);
    }

    private ActivityController<SplashScreen> splash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreen.class, launch).setup();
    }

    private void assertNext(Class<? extends Activity> expected) {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private ActivityController<LoginScreen> openLogin() {
        return Robolectric.buildActivity(LoginScreen.class).setup();
    }

    /**
     * Waits for the activity the app starts next and moves to it as Android would: the current one
     * pauses, the next one is created and resumed, and the current one is closed if it finished.
     */
    private <T extends Activity> ActivityController<T> go(Class<T> type, ActivityController<?> current) {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        current.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        if (current.get().isFinishing()) current.stop().destroy();
        return next;
    }

    private static EditText typeName(LoginScreen screen, String user) {
        EditText field = screen.findViewById(R.id.edUserName);
        field.setText(user);
        return field;
    }

    private static void typeAndLogin(LoginScreen screen, String user, String password) {
        typeName(screen, user);
        ((EditText) screen.findViewById(R.id.edPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
    }

    /** Taps the remember check box at the right end of the user name field. */
    private static void tapRememberBox(EditText field) {
        shadowOf(Looper.getMainLooper()).idle();
        Drawable box = field.getCompoundDrawables()[2];
        int x = field.getWidth() - field.getPaddingRight() - box.getBounds().width() / 2, y = field.getHeight() / 2;
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for a shown dialog other than previous whose message contains the text. */
    private static AlertDialog awaitDialog(String text, AlertDialog previous) {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && d.isShowing()
                    && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(previous, dialog);
        return dialog;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
