/*
 * Robolectric tests of the two history screens, run against the stub server that JobTest starts
 * for each test. Each test logs in and syncs, then walks the UI as a user would: the Work list's
 * per-address menu for attempt history, and Settings for upload history. The stub's data is edited
 * under its own lock, and results are checked from the views' text and from JobTest.requests
 * counts. waitUntil runs the main looper between steps while the app's request threads finish.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import com.solmetra.psomobile.preferences.SettingsScreen;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HistoryJobTest.RealViewAnimator.class)
public class HistoryJobTest extends JobTest {
    /**
     * Robolectric's own ViewAnimator shadow keeps the shown child apart from the real one that
     * ImageSwitcher.setImageDrawable reads, so every second photo would land in the hidden view; this
     * shadow leaves ViewAnimator as Android runs it.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /**
     * Its shown width is asserted as 3 below, against 2 for the stub's first photo, so the two
     * photos can be told apart on screen.
     */
    private static final String PNG_3X1 =
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAABCAIAAACUgoPjAAAADUlEQVR4nGP4z8AAQQAR+AL+4+XvtgAAAABJRU5ErkJggg==";

    /** MainScreen → drawer "Work" → the row of the address → History. */
    private AttemptHistoryScreen openHistory(MainScreen main, String street) {
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 2, 2);
        // The address list fills after the drawer click, so its view, its adapter and at least one
        // row must all exist first.
        waitUntil(() -> main.findViewById(R.id.lvAddresses) != null
                && ((ListView) main.findViewById(R.id.lvAddresses)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.lvAddresses)).getAdapter().getCount() > 0);
        ListView list = main.findViewById(R.id.lvAddresses);
        ListAdapter adapter = list.getAdapter();
        View row = null;
        // Each row is built afresh with no recycled view. There is no break, so the last row whose
        // address starts with the street wins; a prefix match lets "123 Main St" find a longer
        // address line.
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (((TextView) v.findViewById(R.id.tvAddress)).getText().toString().startsWith(street)) {
                row = v;
            }
        }
        // The street is the failure message, so a missing address is named in the report.
        assertNotNull(street, row);
        row.performClick();
        // The row click opens a menu dialog asynchronously; it counts only once it holds the
        // history button.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAttemptHistory) != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(R.id.btnAttemptHistory).performClick();
        return next(AttemptHistoryScreen.class);
    }

    /** The history as the screen lists it: "date" lines, then "  note" lines of its attempts. */
    private static String shown(ExpandableListView list) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        // With no adapter the result is an empty string. One attempt with one note gives "date\n
        // note\n".
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            sb.append(((TextView) a.getGroupView(g, true, null, list)).getText()).append('\n');
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View v = a.getChildView(g, c, false, null, list);
                sb.append("  ").append(((TextView) v.findViewById(R.id.tvNote)).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    private static Map<String, Object> entry(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key, value. Keys must be Strings, and an odd count throws on kv[i +
        // 1]. HashMap keeps null values.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Waits for the photo screen to show a photo; returns its width. */
    private int shownPhotoWidth(ShowHistoryPhotos photos) {
        ImageSwitcher switcher = photos.findViewById(R.id.imageSwitcher);
        // The latest dialog is the loading dialog the photo screen shows; both it closing and a
        // drawable appearing are needed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && ((ImageView) switcher.getCurrentView()).getDrawable() != null);
        Drawable d = ((ImageView) switcher.getCurrentView()).getDrawable();
        // The decoded image's pixel width identifies which photo is shown.
        return d.getIntrinsicWidth();
    }

    @Test
    public void attemptHistoryFromTheStubSyncAndPhotos() {
        MainScreen main = loginAndSync();
        AttemptHistoryScreen screen = openHistory(main, "123 Main St");
        ExpandableListView list = screen.findViewById(R.id.lvAttemptHistory);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stub's stored time comes back in 12-hour form with seconds, and one note covering
        // two cases lists both case numbers.
        assertEquals("01/17/2024 06:45:00 PM\n  Case 3001, 3002: No answer, lights on, car in the driveway.\n",
                shown(list));
        assertEquals(1, requests("GetAddressAttemptsHistory/1/501"));

        // The office gets a new attempt at this address, earlier that day, with a note and two photos.
        synchronized (stub.data()) {
            // The job id list is mutable so the stub can change it later.
            stub.list("attempts").add(entry("Id", 803L, "UserId", 1L, "LocalId", 0L,
                    "AttemptedOn", "01/17/2024 07:10", "JobIds", new ArrayList<>(List.of(1003L))));
            stub.list("notes").add(entry("Id", 3L, "ServiceAttemptId", 803L, "CaseId", 3003L, "AddressId", 501L,
                    "ServerId", 101L, "UserId", 1L, "NoteDate", "01/17/2024 07:12", "Note", "Left a door tag."));
            // Photo 903 reuses the first stub photo's data (width 2) and 904 uses PNG_3X1 (width
            // 3), so each step of the viewer shows which one is on screen.
            Map<String, Object> first = stub.list("photos").get(0);
            for (long id = 903; id <= 904; id++) {
                stub.list("photos").add(entry("JobServicePhotoId", id, "UserId", 1L, "ServerId", 101L, "JobId", 1003L,
                        "ServiceAttemptId", 803L, "PhotoTakenOn", "01/17/2024 07:11", "PhotoSubmittedOn", "01/17/2024 07:30",
                        "PhotoBase64", id == 903 ? first.get("PhotoBase64") : PNG_3X1));
            }
        }
        // The screen's Sync item fetches the address history again; that is the second
        // GetAddressAttemptsHistory request counted below.
        shadowOf(screen).clickMenuItem(R.id.btnSync);
        waitUntil(() -> shown(list).contains("Left a door tag."));
        // The expected order puts the new 07:10 AM attempt above the 06:45 PM one.
        assertEquals("01/17/2024 07:10:00 AM\n  Case 3003: Left a door tag.\n"
                        + "01/17/2024 06:45:00 PM\n  Case 3001, 3002: No answer, lights on, car in the driveway.\n",
                shown(list));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Reopened, the history comes from the device without asking the stub.
        screen.finish();
        AttemptHistoryScreen again = openHistory(main, "123 Main St");
        ExpandableListView list2 = again.findViewById(R.id.lvAttemptHistory);
        waitUntil(() -> list2.getExpandableListAdapter() != null);
        assertEquals(shown(list), shown(list2));
        // Still 2: the first open and the sync made both, and reopening added none.
        assertEquals(2, requests("GetAddressAttemptsHistory/1/501"));

        // "View photo" of the new attempt: each photo is fetched from the stub; next and previous wrap.
        View row = list2.getExpandableListAdapter().getChildView(0, 0, true, null, list2);
        row.findViewById(R.id.btnViewPhoto).performClick();
        ShowHistoryPhotos photos = next(ShowHistoryPhotos.class);
        // Widths alternate 2, 3, 2, 3 while each photo's request count rises, so every display
        // fetches again: next from 904 wraps to 903, previous from 903 wraps to 904.
        assertEquals(2, shownPhotoWidth(photos));
        assertEquals(1, requests("GetPhoto/1/903"));
        photos.findViewById(R.id.buttonNext).performClick();
        waitUntil(() -> requests("GetPhoto/1/904") == 1);
        assertEquals(3, shownPhotoWidth(photos));
        photos.findViewById(R.id.buttonNext).performClick();
        waitUntil(() -> requests("GetPhoto/1/903") == 2);
        assertEquals(2, shownPhotoWidth(photos));
        photos.findViewById(R.id.buttonPrevious).performClick();
        waitUntil(() -> requests("GetPhoto/1/904") == 2);
        assertEquals(3, shownPhotoWidth(photos));
    }

    @Test
    public void uploadHistoryFromSettingsFilteredAndOpened() {
        MainScreen main = loginAndSync();
        synchronized (stub.data()) {
            // A photo taken at noon, and an address whose second line the office sends as null.
            stub.list("photos").get(1).put("PhotoTakenOn", "01/18/2024 12:11");
            // The null second line must leave no empty part in the Oak address header.
            stub.list("addresses").get(1).put("Address2", null);
        }
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 4, 4);
        SettingsScreen settings = next(SettingsScreen.class);
        ListView headers = settings.getListView();
        int position = -1;
        // position stays -1 if no header has this title, and getView(-1) then fails.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            PreferenceActivity.Header h = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
            if ("Upload history".contentEquals(h.getTitle(settings.getResources()))) position = i;
        }
        headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
        UploadHistory history = next(UploadHistory.class);

        ExpandableListView list = history.findViewById(R.id.lvUploadHistory);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("123 MAIN ST, APT 4, LOS ANGELES, CA",
                ((TextView) adapter.getGroupView(0, false, null, list)).getText().toString());

        ((EditText) history.findViewById(R.id.edFreeFilter)).setText("Oak");
        assertEquals(1, adapter.getGroupCount());
        assertEquals("456 Oak Ave, San Diego, CA",
                ((TextView) adapter.getGroupView(0, false, null, list)).getText().toString());
        list.expandGroup(0);
        View child = adapter.getChildView(0, 0, true, null, list);
        // One child view holds case, taken and submitted lines, each time in 12-hour form.
        assertEquals("Case 3004\nTaken 01/18/2024 12:11 PM\nSubmitted 01/18/2024 08:30 AM",
                ((TextView) child).getText().toString());
        child.performClick();
        ShowHistoryPhotos photo = next(ShowHistoryPhotos.class);
        assertEquals(2, shownPhotoWidth(photo));
        assertEquals(1, requests("GetPhoto/1/902"));
        // With a single photo the Next button is hidden.
        assertEquals(View.GONE, photo.findViewById(R.id.buttonNext).getVisibility());
    }

    @Test
    public void aPhotoThatFailsOrIsLeftEndsItsLoadingDialog() {
        loginAndSync();
        // Id 999 has no stub photo, so the request fails.
        launch(ShowHistoryPhotos.class, new Intent(app, ShowHistoryPhotos.class).putExtra("PHOTOS", new int[] {999}));
        // The loading dialog is shown during setup, before any reply.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        assertEquals(1, requests("GetPhoto/1/999"));
        // The failed request's message reaches the user as a toast.
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());

        // The screen is launched and destroyed inside this block, which holds the stub's data
        // lock, so the check is that destroying the screen closes the dialog rather than a reply
        // doing so.
        synchronized (stub.data()) {                                    // left while the photo is on its way
            launch(ShowHistoryPhotos.class, new Intent(app, ShowHistoryPhotos.class).putExtra("PHOTOS", new int[] {901}));
            Dialog pending = ShadowDialog.getLatestDialog();
            // front is the photo screen that launch just made.
            front.pause().stop().destroy();
            assertFalse(pending.isShowing());
        }
    }

    /** Marks the address's job address as unknown (-1) at the office, so the history asks by job ids first. */
    private void unknownJobAddress(long addressId) {
        synchronized (stub.data()) {
            for (Map<String, Object> a : stub.list("addresses")) {
                // Long.valueOf matches only Long ids; an Integer in the map would not be equal.
                if (Long.valueOf(addressId).equals(a.get("AddressId"))) a.put("JobAddressId", -1L);
            }
        }
    }

    @Test
    public void unknownJobAddressLoadsTheJobsHistoryThenTheAddressHistory() {
        // Set before login so the sync brings the -1 down to the device.
        unknownJobAddress(502);
        MainScreen main = loginAndSync();
        AttemptHistoryScreen screen = openHistory(main, "456 Oak Ave");
        ExpandableListView list = screen.findViewById(R.id.lvAttemptHistory);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals("01/18/2024 07:10:00 AM\n  Case 3004: Gate locked, no intercom.\n", shown(list));
        // One request by job ids, then one by address, in that order of need.
        assertEquals(1, requests("GetAttemptsHistory"));
        assertEquals(1, requests("GetAddressAttemptsHistory/1/502"));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedHistoryRequestEndsTheProgress() {
        unknownJobAddress(502);
        MainScreen main = loginAndSync();
        synchronized (stub.data()) {
            // Without user 1 the stub's history calls for that user fail.
            stub.list("users").removeIf(u -> Long.valueOf(1).equals(u.get("UserId")));
        }
        AttemptHistoryScreen screen = openHistory(main, "456 Oak Ave");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits for the job-id request and the progress to close.
        waitUntil(() -> requests("GetAttemptsHistory") == 1 && !progress.isShowing());
        assertNull(((ExpandableListView) screen.findViewById(R.id.lvAttemptHistory)).getExpandableListAdapter());
        // The address request never follows a failed job-id request.
        assertEquals(0, requests("GetAddressAttemptsHistory/1/502"));
    }
}
