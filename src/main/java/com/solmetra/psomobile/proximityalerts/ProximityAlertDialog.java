/*
 * Shows one shared prompt offering to work a service address the user is nearing, and removes it
 * on request. showDialog builds the message from the address database, then on the active
 * activity's UI thread creates the dialog once and afterwards only refreshes its message and
 * target address. dismissDialog tears it down on the same thread. Both buttons stop monitoring the
 * current address and clear the shared dialog, and Yes also opens the activation screen for it.
 */
package com.solmetra.psomobile.proximityalerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;

import com.solmetra.psomobile.ActivateScreenActivity;
import com.solmetra.psomobile.MainScreen;
import com.solmetra.psomobile.PsoApplication;
import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.settings.AppPreferences;

public class ProximityAlertDialog
{
    /**
     * One dialog is shared by all calls. While it is non-null it is reused, and only its message
     * and the address its buttons act on change.
     */
    private static AlertDialog dialog;
    /**
     * The address the buttons act on. It is read when a button is tapped, not when the dialog is
     * built, so a reused dialog acts on the address from the latest showDialog call.
     */
    private static int dialogAddressId;

    /**
     * Returns null when the id is not in the database, and callers take that as a sign to stop
     * monitoring the id. Otherwise the address text is bolded inside an HTML message.
     */
    static Spanned buildMessage(Context context, int addressId)
    {
        AddressDatabase db = AddressDatabase.getInstance(context);
        ServiceAddress address = db.getAddress(addressId);
        if (null == address)
            return null;

        return Html.fromHtml(String.format("You are approaching <b>%s</b><br>Would you like to work this address now?", address.getAddress()));
    }

    public static void dismissDialog()
    {
        if (null == dialog)
            return;

        // With no active activity nothing is posted, and the shared dialog stays as it is.
        if (AppPreferences.getActiveActivity() != null)
        {
            AppPreferences.getActiveActivity().runOnUiThread(() ->
            {
                // Checked again inside the posted task because a button handler may have cleared
                // the dialog before this runs.
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
                dialog = null;
            });
        }
    }

    public static void showDialog(Context context, int addressId)
    {
        // The message is built on the calling thread, before anything is posted to the UI thread.
        Spanned message = buildMessage(context, addressId);
        if (null == message)
        {
            PsoApplication.stopMonitorForAddress(addressId);
            return;
        }

        if (AppPreferences.getActiveActivity() != null)
        {
            AppPreferences.getActiveActivity().runOnUiThread(() ->
            {
                if (dialog == null)
                {
                    dialog = new AlertDialog.Builder(AppPreferences.getActiveActivity(), AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle("Proximity Alert")
                            .setPositiveButton("Yes", (d, which) ->
                            {
                                PsoApplication.stopMonitorForAddress(dialogAddressId);
                                d.dismiss();
                                dialog = null;
                                MainScreen.slideAnimation = true;
                                if (AppPreferences.getActiveActivity() != null)
                                {
                                    Intent intent = new Intent(AppPreferences.getActiveActivity(), ActivateScreenActivity.class);
                                    intent.putExtra("ADDRESS_ID", dialogAddressId);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    // The flag is added only while the routing map is open.
                                    if (PsoApplication.routingMapOpen)
                                        intent.putExtra("PROXIMITY_TRIGGERED", true);
                                    AppPreferences.getActiveActivity().startActivity(intent);
                                }
                            })
                            .setNegativeButton("No", (d, which) ->
                            {
                                PsoApplication.stopMonitorForAddress(dialogAddressId);
                                dialog = null;
                                d.dismiss();
                            })
                            .setOnKeyListener(
                                (d, keyCode, event) ->
                                {
                                    // Back on key release only clears the proximity flag.
                                    // Returning false leaves the key to the default handling, and
                                    // the shared dialog reference is kept for reuse.
                                    if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction())
                                    {
                                        PsoApplication.proximityActive = false;
                                    }
                                    return false;
                                }).create();
                }
                // Updated on every call, so a repeated alert retargets the existing dialog rather
                // than stacking a new one.
                dialogAddressId = addressId;
                dialog.setMessage(message);
                dialog.show();
            });
        }
    }
}
