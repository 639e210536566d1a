/*
 * Drives MainScreen under Robolectric against a StubServer. Each test logs in through the
 * inherited JobTest helpers (loginAndSync, login, awaitNext, waitUntil, front, app, stub), and
 * most then wait out the automatic sync that MainScreen schedules so that it cannot interleave
 * with the test's clicks. Small helpers fill shadow list views before reaching their children,
 * click drawer rows and read text views. settle moves the main looper clock while drawing frames,
 * so drawer slides finish before drawer state is asserted. Free storage is faked through
 * ShadowStatFs before HomeFragment reads it, and that value decides which storage notice appears.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.preferences.SettingsScreen;
import com.solmetra.psomobile.sync.SyncManager;
import com.solmetra.psomobile.sync.SyncScreen;

import stubserver.StubServer;

/** The drawer, home, messages, and the out-of-date banner on MainScreen. */
public class MainJobTest extends JobTest {
    /** Lets the drawer and view animations run to their end: frames drawn while the clock moves. */
    private static void settle(Activity activity) {
        // The decor view is drawn, not only idled, because drawn frames are what move the
        // animations forward; 40 rounds of 20 ms give 800 ms of clock.
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a view that is not laid out yet
        // still gets a 1×1 canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /**
     * MainScreen schedules the automatic sync with its first run at once (PsoApplication.scheduleSyncTask):
     * waits for that second sync after the login one to end, so that it does not run into a test's steps.
     */
    static void awaitScheduledSync(StubServer stub) {
        // Each sync asks for GetAllJobIds, so a count of two means both the login sync and the
        // scheduled first run reached the stub. The request list is read under the stub's data
        // lock because the server thread appends to it.
        waitUntil(() -> {
            synchronized (stub.data()) {
                return stub.list("requests").stream().filter(r -> String.valueOf(r.get("Path")).contains("GetAllJobIds")).count() >= 2;
            }
        });
        // Seeing the request only shows that the scheduled sync started; this second wait holds
        // until it has finished.
        waitUntil(() -> !SyncManager.isRunning());
    }

    private MainScreen openMain() {
        MainScreen main = loginAndSync();
        awaitScheduledSync(stub);
        return main;
    }

    private static Fragment tab(MainScreen main) {
        // MainScreen's current tab is looked up by the tag "mainFragment_1"; callers compare the
        // result by class or by identity.
        return main.getSupportFragmentManager().findFragmentByTag("mainFragment_1");
    }

    private static boolean drawerOpen(MainScreen main) {
        // Asks the DrawerLayout about its drawer panel, so the answer is only stable after settle
        // has let the slide finish.
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.drawerLayout));
    }

    private static void pick(MainScreen main, int item) {
        ListView drawer = main.findViewById(R.id.drawerList);
        // Under Robolectric a ListView has no child views until populateItems lays out its adapter
        // rows; without it getChildAt returns null.
        shadowOf(drawer).populateItems();
        // The same index serves as position and row id. Rows 0 to 3 are the tabs and row 4 opens
        // settings.
        drawer.performItemClick(drawer.getChildAt(item), item, item);
        settle(main);
    }

    private static String badge(MainScreen main) {
        ListView drawer = main.findViewById(R.id.drawerList);
        shadowOf(drawer).populateItems();
        // Row 1 is the Messages entry, whose badge shows the unread count.
        return ((TextView) drawer.getChildAt(1).findViewById(R.id.itemBadge)).getText().toString();
    }

    private static AlertDialog awaitDialog(String message) {
        // The wait matches on the message text, so an older dialog that is still showing does not
        // satisfy it. String.valueOf keeps a null message from failing the comparison.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The free storage that HomeFragment reads (4 KB blocks). */
    private void freeSpace(int megabytes) {
        // 1 << 20 blocks of 4096 bytes make 4 GiB in total. Free and available blocks are set
        // alike: 300 gives 76800 blocks, exactly 300 MiB.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, megabytes * 256, megabytes * 256);
    }

    /** The drawer swaps tabs and titles, opens settings, shows the unread badge and the privacy policy. */
    @Test
    public void drawerSwapsTabsOpensSettingsAndThePolicy() {
        freeSpace(2000);
        MainScreen main = openMain();
        assertTrue(tab(main) instanceof HomeFragment);

        // The menu key toggles the drawer. The badge is awaited rather than read at once because
        // its count fills in after the drawer opens.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(main);
        waitUntil(() -> "2".equals(badge(main)));
        assertTrue(drawerOpen(main));
        // While the drawer is open the bar shows the application title; closing it brings back the
        // tab title.
        assertEquals("PSO Mobile", main.getActionBar().getTitle().toString());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(main);
        assertFalse(drawerOpen(main));
        assertEquals("Home", main.getActionBar().getTitle().toString());

        Class<?>[] tabs = {HomeFragment.class, MessagesFragment.class, WorkScreen.class, RouteFragment.class};
        String[] titles = {"Home", "Messages", "Work", "Route"};
        // The order 1, 2, 3, 0 visits every tab and ends on Home. Each index also selects the
        // matching class and title from the two arrays.
        for (int item : new int[]{1, 2, 3, 0}) {
            pick(main, item);
            assertTrue(tabs[item].isInstance(tab(main)));
            assertEquals(titles[item], main.getActionBar().getTitle().toString());
            assertFalse(drawerOpen(main));
        }
        // Picking Home again while on Home keeps the same fragment instance instead of replacing
        // it.
        Fragment home = tab(main);
        pick(main, 0);
        assertSame(home, tab(main));

        // The action bar's home button opens the drawer as well.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle(main);
        assertTrue(drawerOpen(main));
        // Row 4 starts SettingsScreen without changing tabs: the checked row stays 0 and the Home
        // fragment stays the same instance.
        pick(main, 4);
        assertEquals(SettingsScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ((ListView) main.findViewById(R.id.drawerList)).getCheckedItemPosition());
        assertSame(home, tab(main));

        // The policy link opens a PDF address through an ACTION_VIEW intent.
        main.findViewById(R.id.privacyPolicyLink).performClick();
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.company.example/files/MobilePrivacyPolicy.pdf", policy.getDataString());
    }

    private static List<String> notifications(MainScreen main) {
        ListView list = main.findViewById(R.id.lvNotifications);
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        // Each notification row is itself a TextView, so its text is read directly.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i)).getText().toString());
        return out;
    }

    private static void clickNotification(MainScreen main, int row) {
        ListView list = main.findViewById(R.id.lvNotifications);
        shadowOf(list).populateItems();
        // The row view is clicked itself, not through the list's performItemClick.
        list.getChildAt(row).performClick();
        settle(main);
    }

    private static int workRows(MainScreen main) {
        ListView list = main.findViewById(R.id.lvAddresses);
        // The adapter exists only once the work list has loaded, so the wait comes before
        // counting.
        waitUntil(() -> list.getAdapter() != null);
        return list.getAdapter().getCount();
    }

    private static String text(MainScreen main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Counts, notices and greeting from the synced data; each opens its list; storage notices. */
    @Test
    public void homeShowsTheSyncedWorkAndOpensItsLists() {
        MainScreen main = openMain();
        // No free space registered: the under-100 MB notice.
        awaitDialog("There is less than 100mb of available storage on your device.").dismiss();
        assertEquals("6", text(main, R.id.btnDefendants));
        assertEquals("3", text(main, R.id.btnAllWork));
        assertEquals("1", text(main, R.id.btnCorporateWork));
        assertEquals(View.GONE, main.findViewById(R.id.btnSavedAttempts).getVisibility());
        assertTrue(text(main, R.id.tvGreeting).matches("Good (Morning|Afternoon|Evening),"));
        assertEquals("John!", text(main, R.id.tvUsername));
        // The notices appear in the order expedites, new addresses, unread messages; the clicks
        // below rely on this, with row 0 for expedites and row 2 for messages.
        assertEquals(List.of("There is one Expedite available to serve", "There are 3 new addresses ready for service",
                "You have 2 unread messages"), notifications(main));

        // The corporate combo opens the Work tab. The filter it sets is a static field on
        // WorkScreen, which is why it is read from the class.
        main.findViewById(R.id.btnCorporateWorkCombo).performClick();
        settle(main);
        assertTrue(tab(main) instanceof WorkScreen);
        assertEquals(AddressDatabase.FilterType.FILTER_CORPORATE, WorkScreen.filterType);
        waitUntil(() -> workRows(main) == 1);

        // 300 MB lies between the two thresholds, so reopening Home now brings the under-500 MB
        // notice.
        freeSpace(300);
        pick(main, 0);
        AlertDialog fewer = awaitDialog("There is less than 500mb of available storage on your device.");
        fewer.dismiss();
        clickNotification(main, 0);
        assertEquals(AddressDatabase.FilterType.FILTER_EXPEDITES, WorkScreen.filterType);
        waitUntil(() -> workRows(main) == 1);

        // With 2000 MB no notice is due. If the latest dialog is still the earlier one, no new
        // notice was shown.
        freeSpace(2000);
        pick(main, 0);
        // The greeting is written with the storage check: once it shows, no notice came.
        waitUntil(() -> !text(main, R.id.tvGreeting).isEmpty());
        assertSame(fewer, ShadowAlertDialog.getLatestAlertDialog());
        clickNotification(main, 2);
        assertTrue(tab(main) instanceof MessagesFragment);
        assertEquals("Messages", main.getActionBar().getTitle().toString());

        // An attempt saved and not finished: its button shows, and on a phone with eSignature the notices go.
        AddressDatabase.getInstance(main).insertAttempt(new java.util.Date());
        // Picking Home again reloads it, so the attempt just inserted is counted.
        pick(main, 0);
        waitUntil(() -> main.findViewById(R.id.btnSavedAttempts).getVisibility() == View.VISIBLE);
        assertEquals("Saved Attempts (1)", text(main, R.id.btnSavedAttempts));
        assertEquals(View.GONE, main.findViewById(R.id.lvNotifications).getVisibility());
        main.findViewById(R.id.btnSavedAttempts).performClick();
        settle(main);
        assertTrue(tab(main) instanceof WorkScreen);
        assertEquals(AddressDatabase.FilterType.FILTER_OPEN_ATTEMPTS, WorkScreen.filterType);
    }

    /** Opening a message marks it read and lowers the badge; a confirmation reaches the stub at the next sync; the screen turned while the tab loads. */
    @Test
    public void messagesAreReadAndConfirmedThenReportedAtTheNextSync() throws Exception {
        freeSpace(2000);
        MainScreen main = openMain();
        pick(main, 1);
        ExpandableListView list = main.findViewById(R.id.lvMessages);
        // The two groups are the stub's two messages; the adapter is filled only after the tab has
        // loaded them.
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        shadowOf(list).populateItems();
        TextView subject = list.getChildAt(0).findViewById(R.id.message_subject);
        // An unread message shows its subject in bold.
        assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());
        assertEquals("Not confirmed", text(list.getChildAt(0), R.id.message_confirmed));

        // Expanding group 0 inserts its child at list position 1, which holds the body and the
        // confirm button. Opening the message counts it as read, so the badge falls from 2 to 1.
        list.expandGroup(0);
        shadowOf(list).populateItems();
        View message = list.getChildAt(1);
        assertEquals("Welcome to the new season. Please sync every morning.", text(message, R.id.message_content_text));
        assertEquals("1", badge(main));
        assertEquals(1, AddressDatabase.getInstance(main).countUnreadMessages());

        // Confirming is recorded only locally: the stub receives no confirmation until the next
        // sync.
        message.findViewById(R.id.btnConfirm).performClick();
        shadowOf(list).populateItems();
        assertEquals("Confirmed", text(list.getChildAt(0), R.id.message_confirmed));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btnConfirm).getVisibility());
        assertTrue(stub.list("messageConfirmations").isEmpty());

        // A third message is copied from the second with a new id, row number and text. It is
        // added under the stub lock because the server thread reads the list.
        synchronized (stub.data()) {
            Map<String, Object> more = new LinkedHashMap<>(stub.list("messages").get(1));
            more.put("Id", 4);
            more.put("RowNumber", 3);
            more.put("CommunicationText", "New forms from Monday.");
            stub.list("messages").add(more);
        }
        shadowOf(main).clickMenuItem(R.id.btnSync);
        awaitDialog("Continue with sync?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation goes beside the sync's chain, which may end first.
        waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3 && AddressDatabase.getInstance(main).getUnreportedMessages().isEmpty());
        synchronized (stub.data()) {
            assertEquals(1, stub.list("messageConfirmations").size());
            // The confirmation carries the id of the first message, 1.
            assertEquals(1L, ((Number) stub.list("messageConfirmations").get(0).get("MessageId")).longValue());
        }

        // The screen turned while the tab loads again (the database busy elsewhere): the list comes after the old tab went.
        waitUntil(() -> !SyncManager.isRunning());
        pick(main, 0);
        // dbLock is a private static monitor in AddressDatabase. Holding it here stalls the
        // loadMessages thread, so the tab is still loading when the activity is recreated.
        Field dbLock = AddressDatabase.class.getDeclaredField("dbLock");
        dbLock.setAccessible(true);
        Thread load;
        synchronized (dbLock.get(null)) {
            // selectItem(1) asks for Messages while the lock is held. blockedIn finds the thread
            // that is waiting inside loadMessages.
            main.selectItem(1);
            waitUntil(() -> blockedIn("loadMessages") != null);
            load = blockedIn("loadMessages");
        }
        // Once the lock is released, the loading thread is joined for up to 5 s before the
        // activity is recreated.
        load.join(5000);
        front.recreate();
        settle(front.get());
        // After recreate, front.get() returns the new activity instance, so the tab is checked
        // there and not on main.
        assertTrue(tab((MainScreen) front.get()) instanceof MessagesFragment);
        waitUntil(() -> !SyncManager.isRunning());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The out-of-date banner: after a refused required upgrade MainScreen shows it, anew after a quick pause; its remove button hides it. */
    @Test
    @SuppressWarnings("unchecked")
    public void outOfDateBannerShowsOnMainAndGoesWhenRemoved() {
        freeSpace(2000);
        synchronized (stub.data()) {
            ((Map<String, Object>) ((Map<String, Object>) stub.data().get("versionEndDates")).get("Android")).put("1.0", "01/31/2020");
        }
        login("jsmith", "secret1");
        // Declining the upgrade still leads through SyncScreen to MainScreen, with syncing
        // disabled.
        awaitDialog("You must\u00A0update to the latest version of PSO Mobile\u00A0in order to sync with the server.\u00A0Upgrade now?")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitNext(SyncScreen.class);            // its sync is refused: syncing is disabled
        MainScreen main = awaitNext(MainScreen.class);
        settle(main);
        View banner = findText(main.getWindow().getDecorView(), "Application is out of date: Syncing disabled");
        assertTrue(banner != null && banner.isShown());
        // The old banner's plate is detached, since its parent now has no parent, and a new banner
        // takes its place.
        front.pause().resume();                 // left and back at once: a new banner in its place
        settle(main);
        assertNull(banner.getParent().getParent());
        banner = findText(main.getWindow().getDecorView(), "Application is out of date: Syncing disabled");
        assertTrue(banner != null && banner.isShown());
        View plate = (View) banner.getParent();
        // The banner text sits inside a plate that also holds the remove button; clicking the
        // button detaches the whole plate.
        plate.findViewById(R.id.remove_btn).performClick();
        settle(main);
        assertNull(plate.getParent());
        assertNull(findText(main.getWindow().getDecorView(), "Application is out of date: Syncing disabled"));
        // No GetAllJobIds request at all means that no sync ran, neither at login nor as the
        // scheduled one.
        front.pause().stop().destroy();
        synchronized (stub.data()) {
            assertTrue(stub.list("requests").stream().noneMatch(r -> String.valueOf(r.get("Path")).contains("GetAllJobIds")));
        }
    }

    /**
     * Searches the view tree depth first for a TextView with exactly this text, returning the
     * first match or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
