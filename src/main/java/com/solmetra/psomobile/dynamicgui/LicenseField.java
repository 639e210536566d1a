package com.solmetra.psomobile.dynamicgui;

import android.content.Context;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Choice among license statuses, identified by their display labels.
 */
public class LicenseField extends ChoiceField {

    private final List<Status> licenses;

    public LicenseField(Context context, FormAdapter form, List<Status> licenses) {
        super(context, form, "License", null);
        setLabel("License");

        this.licenses = licenses;
        List<String> terms = new ArrayList<String>();
        for (Status license : licenses) {
            String str = license.getDisplayLabel();
            // The last active license in the list becomes the initial value. With none active, the
            // value stays empty.
            if (license.isActive) {
                value = str;
            }
            terms.add(str);
        }

        fireEvents(terms.toArray(new String[0]));
    }

    /**
     * Matches on detail. An unknown code leaves the current value unchanged.
     */
    public void selectByCode(String code) {
        for (Status license : licenses) {
            if (0 == license.detail.compareTo(code)) {
                value = license.getDisplayLabel();
                break;
            }
        }
    }

    public void putDetails(Map<String, String> details) {
        AddressDatabase adb = AddressDatabase.getInstance(getContext());
        for (Status license : licenses) {
            // Looks the selection up by display label, so the first license with that label wins.
            if (0 == license.getDisplayLabel().compareTo(getValue())) {
                details.put(getLabel(), license.detail);
                details.put("ServerType", license.label);
                details.put("ServerName", license.colorHex);
                // textRes is used as a county lookup key; only positive values are looked up.
                if (license.textRes > 0) {
                    details.put("CountyofReg", adb.getCountyName(license.textRes));
                }
                // NotaryCounty is written only for a non-null, non-empty shortLabel.
                if (null != license.shortLabel && 0 < license.shortLabel.length()) {
                    details.put("NotaryCounty", license.shortLabel);
                }
                break;
            }
        }
    }

}
