/*
 * Static helpers that the screens call directly, with no state of their own beyond the default
 * SharedPreferences and AppPreferences they read and write. resolveCoordinates looks in three
 * places in turn: the address's own location, then coordinates cached in the address table, then
 * the Geocoder, whose result it caches. The dialog helpers remember a "don't show" or "don't ask"
 * choice as a boolean stored under the caller's msgId. The photo helpers keep photos under the
 * app's private files directory and can copy them to the shared Pictures folder for the gallery.
 */
package com.solmetra.psomobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.settings.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: network checks, dialogs and toasts, app version and
 * file handling.
 */
@SuppressWarnings("deprecation")
public class AppUtils {

    /**
     * Receives the typed barcode, called only when the entry parses as an int.
     */
    public interface BarcodeCallback {
        void onBarcodeRead(int code);
    }

    /**
     * onSkipped is called instead of showing the dialog once the user has ticked "Don't ask
     * again" for its message id.
     */
    public interface ConfirmCallback {
        void onAccepted();

        void onRejected();

        void onSkipped();
    }

    /**
     * Returns {latitude, longitude}, or null when the address is null or cannot be located.
     * Geocoded results are cached in the address table.
     */
    public static double[] resolveCoordinates(Context context, ServiceAddress address) {
        if (address == null) return null;
        // An address that carries its own location is answered from it, without touching the
        // database or the geocoder.
        if (address.useCoordinates) {
            return new double[] {address.location.getLatitude(), address.location.getLongitude()};
        }
        AddressDatabase db = AddressDatabase.getInstance(context);
        // Non-null only if an earlier geocode for this id was saved.
        double[] coordinates = db.getAddressCoordinates(address.id);
        if (coordinates != null) return coordinates;
        try {
            // The lookup runs synchronously and asks for at most one match; LocationFinder calls
            // this from its worker thread.
            List<Address> found = new Geocoder(context, Locale.US)
                    .getFromLocationName(address.getMapsLocation(), 1);
            // No match returns null without caching, so the next call for this address tries the
            // geocoder again.
            if (found == null || found.isEmpty()) return null;
            coordinates = new double[] {found.get(0).getLatitude(), found.get(0).getLongitude()};
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure also caches nothing.
            return null;
        }
        // Reached only after a successful geocode, so later calls for this id return from the
        // cache check above.
        db.saveAddressCoordinates(address.id, coordinates[0], coordinates[1]);
        return coordinates;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which both callers below test before using it.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Requires a connected Wi-Fi network; a connection over mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Asked only when sync is set to WiFi only.
     */
    public static boolean isSyncAllowed(Context context) {
        return isWifiConnected(context);
    }

    /**
     * False once the server has reported this version as past its end date.
     */
    public static boolean checkSyncVersion(Context context) {
        return !new AppPreferences(context).isExpired();
    }

    public static void resetSyncState(Context context) {
        // Sets the expired flag, so checkSyncVersion returns false until clearSyncState resets it.
        new AppPreferences(context).setExpired(true);
    }

    public static void clearSyncState(Context context) {
        new AppPreferences(context).setExpired(false);
    }

    /**
     * The time of the last successful sync, or null if none was recorded.
     */
    public static Date getLastSyncDate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked first because getLong's default of 0 would otherwise return a Date at the 1970
        // epoch for a sync that never happened.
        if (!prefs.contains("LAST_SYNC")) return null;
        return new Date(prefs.getLong("LAST_SYNC", 0));
    }

    public static void showInfoDialog(Context context, String title, String message) {
        // OK has no listener and only closes the dialog.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * "Don't show again" is remembered under msgId; the dialog is not shown after that.
     */
    public static void showDismissableDialog(Context context, String title, String message, String msgId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is stored under msgId itself in the default preferences, the same key
        // showConfirmDialog reads, so one msgId suppresses both kinds of dialog.
        if (prefs.getBoolean(msgId, false)) return;
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setNeutralButton("Don't show again",
                        (dialog, which) -> prefs.edit().putBoolean(msgId, true).apply())
                .show();
    }

    /**
     * Yes calls onAccepted and No onRejected. With "Don't ask again" ticked, msgId is remembered
     * and later calls go straight to onSkipped.
     */
    public static void showConfirmDialog(Context context, String title, String message, String msgId,
                                         final ConfirmCallback callback) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // onSkipped runs synchronously, before this method returns.
        if (prefs.getBoolean(msgId, false)) {
            callback.onSkipped();
            return;
        }
        final CheckBox dontAsk = new CheckBox(context);
        dontAsk.setText("Don't ask again");
        // With cancelable off, back or an outside tap cannot close the dialog, so exactly one of
        // onAccepted and onRejected runs.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setView(dontAsk)
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {
                    // The tick is saved for either answer, but the answer itself is not stored;
                    // later calls get onSkipped, not a repeat of Yes or No.
                    if (dontAsk.isChecked()) prefs.edit().putBoolean(msgId, true).apply();
                    callback.onAccepted();
                })
                .setNegativeButton("No", (dialog, which) -> {
                    if (dontAsk.isChecked()) prefs.edit().putBoolean(msgId, true).apply();
                    callback.onRejected();
                })
                .show();
    }

    /**
     * Lets the user type the barcode number; OK with a number calls onBarcodeRead.
     */
    public static void showBarcodeInput(Activity activity, final BarcodeCallback callback) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Enter barcode")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    // An empty or too long entry is not a number and is ignored.
                    try {
                        // The trimmed text is parsed as decimal, so "00123" gives 123 and the
                        // leading zeros are lost.
                        callback.onBarcodeRead(Integer.parseInt(input.getText().toString().trim()));
                    } catch (NumberFormatException ignored) {
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void setupActionBar(ActionBar actionBar) {
        // Does nothing for an activity without an action bar.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks only for the basic package fields, which include versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Callers get an empty string rather than null when the package info is unavailable.
        return info == null ? "" : info.versionName;
    }

    /**
     * Version name and code, e.g. "1.0 (1)".
     */
    public static String getAppVersionLabel(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.format(Locale.US, "%s (%d)", info.versionName, info.versionCode);
    }

    public static File getSignatureFile(Context context) {
        // Lives in private app storage under a fixed name, so each save replaces the previous
        // signature.
        return new File(context.getFilesDir(), "signature.png");
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] readFileBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file; each pass copies only the bytes actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing file lands here too, since FileNotFoundException is an IOException;
            // try-with-resources has already closed the stream.
            return null;
        }
    }

    public static byte[] readPathBytes(String path) {
        return readFileBytes(new File(path));
    }

    /**
     * Where photos are written before they are stored in the database.
     */
    public static String getOutputDir(Context context) {
        return new File(context.getFilesDir(), "photos").getAbsolutePath();
    }

    public static void initOutputDirectory(Context context) {
        // mkdirs returns false when the directory already exists; the result is ignored, so
        // repeated calls do no harm.
        new File(getOutputDir(context)).mkdirs();
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because File.delete cannot remove a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The delete result is ignored, so a file that cannot be removed is left behind silently.
        file.delete();
    }

    /**
     * Copies the photos in the output directory to the shared Pictures folder, where the gallery
     * finds them.
     */
    public static void copyPhotosToGallery(Context context) {
        if (!isExternalStorageMounted()) return;
        File[] photos = new File(getOutputDir(context)).listFiles();
        // Null when the photos directory does not exist yet or cannot be listed.
        if (photos == null) return;
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        gallery.mkdirs();
        for (File photo : photos) {
            byte[] data = readFileBytes(photo);
            // A photo that cannot be read is skipped, and the rest are still copied.
            if (data == null) continue;
            // A file of the same name already in Pictures is overwritten.
            File copy = new File(gallery, photo.getName());
            try (OutputStream out = new FileOutputStream(copy)) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write skips the media scan for that photo.
                continue;
            }
            // Scanning makes the media store index the new copy; null MIME types and a null
            // callback let the scanner infer the type and report nothing.
            MediaScannerConnection.scanFile(context, new String[] {copy.getAbsolutePath()}, null, null);
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "123 MAIN ST" becomes "123 Main St". Null stays null.
     */
    public static String toTitleCase(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder(text.length());
        boolean startOfWord = true;
        // Lower-casing the whole text with Locale.US first avoids locale-specific case rules, so
        // only the first letter of each word is raised.
        for (char c : text.toLowerCase(Locale.US).toCharArray()) {
            result.append(startOfWord ? Character.toUpperCase(c) : c);
            // Only whitespace starts a new word, so "O'BRIEN-SMITH" becomes "O'brien-smith".
            startOfWord = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /**
     * The JSON date form the server uses, e.g. "/Date(1500000000000)/"; null stays null.
     */
    public static String formatDateTime(Date date) {
        if (date == null) return null;
        // Milliseconds since the epoch with no time-zone offset: 1500000000000 ms is written as
        // "/Date(1500000000000)/".
        return String.format(Locale.US, "/Date(%d)/", date.getTime());
    }
}
