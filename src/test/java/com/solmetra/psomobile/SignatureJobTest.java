/*
 * Drives eSignature setup and the PIN change through the app's own screens, then checks both what
 * the screens show and what the stub recorded. The tests grant the eSignature role by editing the
 * stub's user record before login, and they read or change stub data only while holding the lock
 * on stub.data(). The helpers draw a stroke into the signature pad, putting ink into its bitmap by
 * hand, tap a titled row in a settings list, and find the list of whichever settings page is
 * resumed, so a test can walk from the home offer or the profile rows to the PIN and capture
 * screens.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solmetra.psomobile.preferences.CaptureSignature;
import com.solmetra.psomobile.preferences.ConfirmSignature;
import com.solmetra.psomobile.preferences.CreateNewPin;
import com.solmetra.psomobile.preferences.SettingsScreen;
import com.solmetra.psomobile.preferences.SignatureManager;
import com.solmetra.psomobile.preferences.UserProfileFragment;
import com.solmetra.psomobile.settings.AppPreferences;
import com.solmetra.psomobile.sync.SyncScreen;

public class SignatureJobTest extends JobTest {

    /**
     * Searches the stub's users list in order by UserName; every caller holds the stub.data()
     * lock. A missing name fails the test with that name rather than returning null.
     */
    private Map<String, Object> user(String name) {
        for (Map<String, Object> u : stub.list("users")) {
            if (name.equals(u.get("UserName"))) return u;
        }
        throw new AssertionError(name);
    }

    /**
     * A stroke across the pad, as a finger draws it. Robolectric's canvas records strokes but sets
     * no pixels, so the ink the stroke leaves on a device is put into the pad's bitmap here, from x 20
     * to right.
     */
    private static void draw(View pad, float y, int right) throws Exception {
        // Every event shares the down time t, the move events follow at 20 ms steps and the up
        // comes at t+240. The moves run from x 35 (i=1) to x 170 (i=10), and their y offsets cycle
        // through +10, +20 and +0.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, y + (i % 3) * 10, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, y, 0));
        // getDeclaredField looks only at the pad's exact class, so the bitmap field must be
        // declared there and not in a superclass.
        Field field = pad.getClass().getDeclaredField("mSignatureBitmap");
        field.setAccessible(true);
        Bitmap ink = (Bitmap) field.get(pad);
        // The ink sits on rows y, y+10 and y+20, following x % 3, and runs from x 20 up to
        // right-1. For example, right 171 gives columns 20 to 170 and right 721 gives columns 20
        // to 720.
        for (int x = 20; x < right; x++) {
            ink.setPixel(x, (int) y + (x % 3) * 10, Color.BLACK);
        }
    }

    /** Taps the row of a settings list that shows the given title (not a category header). */
    private static void tapRow(ListView list, String title) {
        // Each item is taken as either a Preference or a PreferenceActivity.Header. Disabled rows,
        // such as category headers, are skipped through isEnabled, and the first enabled row whose
        // title matches is clicked with a freshly built row view.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            CharSequence text = item instanceof Preference ? ((Preference) item).getTitle()
                    : ((PreferenceActivity.Header) item).getTitle(list.getResources());
            if (adapter.isEnabled(i) && text != null && title.contentEquals(text)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The list of the settings page that the screen shows now. */
    private static ListView page(SettingsScreen screen, Class<? extends Fragment> type) {
        // Idling first lets pending fragment transactions finish. Only a resumed fragment of the
        // type counts, so an earlier page of the same type that is no longer in front is passed
        // over.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return f.getView().findViewById(android.R.id.list);
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void firstSetupFromTheHomeOffer() throws Exception {
        // Adding eSignature to the user's Roles before login is what makes MainScreen offer the
        // setup once the login sync finishes.
        synchronized (stub.data()) {
            ((List<Object>) user("mjones").get("Roles")).add("eSignature");
        }
        login("mjones", "secret2");
        awaitNext(SyncScreen.class);
        awaitNext(MainScreen.class);
        AlertDialog offer = shownAlert("You have been enabled for eSignature. Set this up now?");
        tap(offer, AlertDialog.BUTTON_POSITIVE);

        CreateNewPin pin = next(CreateNewPin.class);
        EditText first = pin.findViewById(R.id.editNewPIN);
        EditText second = pin.findViewById(R.id.editConfirmNewPIN);
        // A confirm entry that differs from the first ("4312" against "4321") keeps the user on
        // the PIN screen with an error on the confirm field.
        first.setText("4321");
        second.setText("4312");
        pin.findViewById(R.id.save_button).performClick();
        assertEquals("PIN does not match", String.valueOf(second.getError()));
        // Home's PIN dialog takes 4 digits, so a PIN is 4 digits at most here too.
        second.setText("43210");
        assertEquals("4321", second.getText().toString());
        // Both fields now read "4321", so this save succeeds and moves on to signature capture.
        pin.findViewById(R.id.save_button).performClick();

        CaptureSignature capture = awaitNext(CaptureSignature.class);
        assertEquals("PIN Saved", ShadowToast.getTextOfLatestToast());
        View pad = capture.findViewById(R.id.signature_pad);
        View clear = capture.findViewById(R.id.clear_button);
        View save = capture.findViewById(R.id.save_button);
        // One stroke enables Save and Clear disables it again, so a second stroke is needed before
        // Save can be clicked.
        draw(pad, 60, 171);
        assertTrue(save.isEnabled());
        clear.performClick();
        assertFalse(save.isEnabled());
        draw(pad, 90, 171);
        save.performClick();

        ConfirmSignature confirm = awaitNext(ConfirmSignature.class);
        // Recapture goes back to the capture screen, and the check after it shows that no
        // signature file is on disk yet at that point.
        confirm.findViewById(R.id.recapture_button).performClick();
        capture = next(CaptureSignature.class);
        assertFalse(AppUtils.getSignatureFile(app).exists());
        draw(capture.findViewById(R.id.signature_pad), 120, 721);        // 700 pixels wide, as a phone of high density takes it
        capture.findViewById(R.id.save_button).performClick();

        confirm = awaitNext(ConfirmSignature.class);
        confirm.findViewById(R.id.confirm_button).performClick();
        ConfirmSignature shown = confirm;
        // The confirm screen finishing marks the end of the save; the toast and the stub's records
        // are checked only after it.
        waitUntil(shown::isFinishing);
        assertEquals("Signature saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new AppPreferences(app).isESignatureOnServer());
        synchronized (stub.data()) {
            Map<String, Object> mjones = user("mjones");
            assertEquals("4321", mjones.get("PIN"));
            assertEquals(true, mjones.get("IsESignSetup"));
            // The stub holds the signature PNG as Base64, and the MIME decoder also accepts line
            // breaks inside that text.
            byte[] png = Base64.getMimeDecoder().decode((String) stub.list("signatures").get(0).get("ImageBase64"));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            // The ratio is height:width = 7:20, so the 720-pixel width checked next gives a height
            // of 7 × 720 / 20 = 252.
            assertEquals(20 * image.getHeight(), 7 * image.getWidth());
            assertEquals(720, image.getWidth());        // the 700-pixel signature, drawn 1 pixel in, whole
        }
    }

    @Test
    public void laterFromTheUserProfileRow() {
        synchronized (stub.data()) {
            ((List<Object>) user("mjones").get("Roles")).add("eSignature");
        }
        login("mjones", "secret2");
        awaitNext(SyncScreen.class);
        MainScreen main = awaitNext(MainScreen.class);
        // Declining the home offer leaves eSignature unset, so the profile page then offers "Set
        // up eSignature".
        tap(shownAlert("You have been enabled for eSignature. Set this up now?"), AlertDialog.BUTTON_NEGATIVE);
        // Drawer position 4 opens SettingsScreen, which next() confirms.
        main.selectItem(4);
        SettingsScreen settings = next(SettingsScreen.class);
        tapRow(settings.getListView(), app.getString(R.string.login_user_profile));
        tapRow(page(settings, UserProfileFragment.class), "Set up eSignature");
        next(CreateNewPin.class);
    }

    @Test
    public void changeThePinInTheSettings() {
        MainScreen main = loginAndSync();
        main.selectItem(4);
        SettingsScreen settings = next(SettingsScreen.class);
        tapRow(settings.getListView(), app.getString(R.string.login_user_profile));
        tapRow(page(settings, UserProfileFragment.class), "eSignature Manager");
        tapRow(page(settings, SignatureManager.class), app.getString(R.string.login_change_pin));

        // Change PIN shows its dialog, with current, new and confirm fields, as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText current = dialog.findViewById(R.id.editCurrentPin);
        EditText pin = dialog.findViewById(R.id.editNewPIN);
        EditText confirm = dialog.findViewById(R.id.editConfirmNewPIN);
        current.setText("1111");
        pin.setText("5678");
        confirm.setText("5678");
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        // The current PIN is checked asynchronously, so the test waits for the error. The dialog
        // stays open, and the second positive tap reuses it.
        waitUntil(() -> current.getError() != null);
        assertEquals("Incorrect PIN", current.getError().toString());

        current.setText("1234");
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !dialog.isShowing());
        assertEquals("PIN Changed", ShadowToast.getTextOfLatestToast());
        // After the change, the new PIN is found both in the app's local preferences and on the
        // stub's record for jsmith.
        assertEquals("5678", new AppPreferences(app).getPin());
        synchronized (stub.data()) {
            assertEquals("5678", user("jsmith").get("PIN"));
        }
    }
}
