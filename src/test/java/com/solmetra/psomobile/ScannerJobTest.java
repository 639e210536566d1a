/*
 * Robolectric tests for the Data Matrix scanner, reached from Home's scanner button and from
 * AdditionalDefendantsScreen. Each test writes a code with ZXing, decodes it back to a Result, and
 * hands that to the scanner's handleResult as if the camera had read it. listen hooks MediaPlayer
 * creation, to see the beep, and records every local broadcast on the scan-result channel. The
 * tests then pass the scanner's outcome back to the screen that started it through receiveResult
 * with the starting intent, and check the activation, toasts, channel messages and the activity or
 * result that follows.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.solmetra.datamatrixscanner.ScannerActivityImplementation;
import com.solmetra.psomobile.data.AddressDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ScannerJobTest.ShadowKeptFd.class)
public class ScannerJobTest extends JobTest {
    /**
     * Robolectric's descriptor close needs java.io opened to it (JDK 17 modules) and throws without
     * it, which would make BeepManager drop its prepared player; here the beep's descriptor stays open.
     */
    @Implements(AssetFileDescriptor.class)
    public static class ShadowKeptFd {
        /**
         * Left empty so the descriptor is never closed and the beep player stays prepared.
         */
        @Implementation
        protected void close() {
        }
    }

    /**
     * Shadows of every MediaPlayer created after listen, in creation order; the last one is the
     * beep player the assertions check.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Every scan-channel message (results, manual, continue, shutdown), as the receivers on it see them. */
    private final List<Intent> channel = new ArrayList<>();
    /**
     * The intent that started the scanner from Home. It is kept so its result can be fed back to
     * MainScreen.
     */
    private Intent scanIntent;

    /** What the camera's decoder reads from a Data Matrix code with this text. */
    private static Result decoded(String text) throws Exception {
        // Encodes the text into a 200 by 200 matrix, which is turned into opaque black and white
        // pixels and read back through the binarizer, so the Result holds exactly this text.
        BitMatrix code = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 200, 200);
        int w = code.getWidth(), h = code.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = code.get(x, y) ? 0xff000000 : 0xffffffff;
        return new DataMatrixReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
    }

    private void listen() {
        // Every media source reports a 150 ms duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registered on the app's LocalBroadcastManager and never removed, so it records every
        // intent on this action from then on.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                channel.add(intent);
            }
        }, new IntentFilter("com.solmetra.psomobile.SCANRESULT"));
    }

    /**
     * Counts the recorded messages whose given boolean extra is true.
     */
    private long sent(String flag) {
        return channel.stream().filter(i -> i.getBooleanExtra(flag, false)).count();
    }

    /** Home's scanner button two hours after the last sync: the sync offer, then the scan mode dialog. */
    private ScannerActivityImplementation openFromHome(MainScreen main, boolean syncFirst, int modeButton) {
        listen();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // commit writes the preference before the click reads it; a last sync two hours back is
        // what brings up the sync offer.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("LAST_SYNC", System.currentTimeMillis() - 2 * 3600_000L).commit();
        main.findViewById(R.id.btnBarcodeScanner).performClick();
        // Home shows other dialogs too (such as the storage notice), before or after the one meant.
        Predicate<AlertDialog> offer = d -> "Would you like to sync before?".equals(String.valueOf(shadowOf(d).getTitle()));
        waitUntil(() -> shownAlert(offer) != null);
        shownAlert(offer).getButton(syncFirst ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // The mode dialog is recognised by containing the requested mode button, not by its title.
        waitUntil(() -> shownAlert(d -> d.findViewById(modeButton) != null) != null);
        shownAlert(d -> d.findViewById(modeButton) != null).findViewById(modeButton).performClick();
        // peek leaves the intent queued so next() can still start the scanner from it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        scanIntent = shadowOf(app).peekNextStartedActivity();
        return next(ScannerActivityImplementation.class);
    }

    @Test
    public void singleScanBeepsActivatesTheCaseAndOpensItsAddress() throws Exception {
        MainScreen main = loginAndSync();
        ScannerActivityImplementation scanner = openFromHome(main, true, R.id.btnSingleScan);

        scanner.handleResult(decoded("PVT1-C0003001-LA-PB-Q-D7001-A501-S99-V8"));
        // A read code starts the beep on the newest player.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        waitUntil(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(AddressDatabase.getInstance(app).getDefendant(501, 7001, 3001).isActivated);

        // Returning RESULT_OK to Home with the same intent makes it open ActivateScreenActivity
        // for address 501.
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, null);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(501, open.getIntExtra("ADDRESS_ID", 0));
    }

    @Test
    public void multipleScansActivateAndScanOnWithFlashUntilCancel() throws Exception {
        MainScreen main = loginAndSync();
        ScannerActivityImplementation scanner = openFromHome(main, false, R.id.btnMultipleScans);

        scanner.handleResult(decoded("PVT1-C0003001-LA-PB-Q-D7001-A501-S99-V8"));
        // In multiple mode each read ends with a SCAN_CONTINUE message, and the scanner stays
        // open.
        waitUntil(() -> sent("SCAN_CONTINUE") == 1);
        assertEquals("Activated!", ShadowToast.getTextOfLatestToast());
        assertTrue(AddressDatabase.getInstance(app).getDefendant(501, 7001, 3001).isActivated);

        scanner.handleResult(decoded("PVT1-C0003999-LA-PB-Q-D7999-A599-S99-V8"));
        waitUntil(() -> sent("SCAN_CONTINUE") == 2);
        // An unknown case is still followed by a continue message.
        assertEquals("Case not in database, please sync", ShadowToast.getTextOfLatestToast());

        // A code whose A field is no number is no case: nothing is sent and the camera reads on.
        scanner.handleResult(decoded("PVT1-C0003003-LA-PB-Q-D7003-A5O1-S99-V8"));
        shadowOf(Looper.getMainLooper()).idle();
        // The two earlier reads account for all four messages so far, so the third added none.
        assertEquals(4, channel.size());
        assertFalse(AddressDatabase.getInstance(app).getDefendant(501, 7003, 3003).isActivated);
        assertFalse(scanner.isFinishing());

        // The camera view is the first child of the preview container; each press of the flash
        // button flips it.
        ZXingScannerView camera = (ZXingScannerView) ((ViewGroup) scanner.findViewById(R.id.previewContainer)).getChildAt(0);
        scanner.findViewById(R.id.buttonFlash).performClick();
        assertTrue(camera.getFlash());
        scanner.findViewById(R.id.buttonFlash).performClick();
        assertFalse(camera.getFlash());

        scanner.findViewById(R.id.buttonCancel).performClick();
        assertTrue(scanner.isFinishing());
        // Cancel finishes the scanner with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        // Android destroys the finished scanner; its beep player goes with it.
        front.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started activity; a cancelled scan must not lead to the activate screen.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(ActivateScreenActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void additionalDefendantsPicksTheScannedAndTheTypedDefendant() throws Exception {
        loginAndSync();
        listen();
        // As the service form's "apply to other defendants" opens it for John Doe's job at 123 Main St.
        Intent intent = new Intent(app, AdditionalDefendantsScreen.class).putExtra("ADDRESS_ID", 501).putExtra("JOB_ID", 1001);
        AdditionalDefendantsScreen screen = Robolectric.buildActivity(AdditionalDefendantsScreen.class, intent).setup().get();

        screen.findViewById(R.id.btnScan).performClick();
        // Peeked, not taken, so next() can build the scanner and the intent can go back with the
        // result.
        Intent scan = shadowOf(app).peekNextStartedActivity();
        ScannerActivityImplementation scanner = next(ScannerActivityImplementation.class);
        scanner.handleResult(decoded("PVT1-C0003003-LA-PB-Q-D7003-A501-S99-V8"));
        waitUntil(scanner::isFinishing);
        // The first pick comes from a scanned code.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, null);

        screen.findViewById(R.id.btnScan).performClick();
        scan = shadowOf(app).peekNextStartedActivity();
        scanner = next(ScannerActivityImplementation.class);
        // Manual entry closes the scanner and sends one SCAN_MANUAL message; the code is then
        // typed into a dialog instead.
        scanner.findViewById(R.id.buttonManual).performClick();
        waitUntil(scanner::isFinishing);
        assertEquals(1, sent("SCAN_MANUAL"));
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter barcode", shadowOf(input).getTitle().toString());
        ((EditText) shadowOf(input).getView()).setText("1");
        // The typed "1" is the second pick.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        ((RadioButton) screen.findViewById(R.id.idrAllDetails)).setChecked(true);
        screen.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result lists the job ids 1002 and 1003, one for the scanned defendant and one for
        // the typed one.
        assertEquals(Arrays.asList(1002, 1003), shadowOf(screen).getResultIntent().getIntegerArrayListExtra("DEF_RES"));
    }
}
