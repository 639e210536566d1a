/*
 * Choice field listing the given Status entries by display label, with the value kept as a label
 * rather than a number. The constructor picks the default entry's label, and selectByCode picks by
 * number. putDetails maps the current label back to its Status and writes the number and server
 * fields into a details map.
 */
package com.solmetra.psomobile.dynamicgui;

import android.content.Context;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseField extends ChoiceField {

    private final List<Status> licenses;

    public LicenseField(Context context, FormAdapter form, List<Status> licenses) {
        super(context, form, "License", null);
        setLabel("License");

        this.licenses = licenses;
        List<String> terms = new ArrayList<String>();
        for (Status license : licenses) {
            String str = license.getDisplayLabel();
            if (license.isDefault) {
                // With several default entries the last one wins. With none, value stays as the
                // superclass constructor left it.
                value = str;
            }
            terms.add(str);
        }

        fireEvents(terms.toArray(new String[0]));
    }

    /**
     * Matches on number. An unknown code leaves the current value unchanged.
     */
    public void selectByCode(String code) {
        for (Status license : licenses) {
            if (0 == license.number.compareTo(code)) {
                // Assigned directly, so no field events fire for the selection.
                value = license.getDisplayLabel();
                break;
            }
        }
    }

    public void putDetails(Map<String, String> details) {
        AddressDatabase adb = AddressDatabase.getInstance(getContext());
        for (Status license : licenses) {
            // Matching is by exact display label, and the first matching entry supplies the
            // details. No match leaves the map untouched.
            if (0 == license.getDisplayLabel().compareTo(getValue())) {
                // The number is stored under the field's label, set to "License" in the
                // constructor.
                details.put(getLabel(), license.number);
                details.put("ServerType", license.typeName);
                details.put("ServerName", license.serverName);
                // countyId is used as a county lookup key; only positive values are looked up.
                if (license.countyId > 0) {
                    details.put("CountyofReg", adb.getCountyName(license.countyId));
                }
                // NotaryCounty is written only for a non-null, non-empty notaryCounty.
                if (null != license.notaryCounty && 0 < license.notaryCounty.length()) {
                    details.put("NotaryCounty", license.notaryCounty);
                }
                break;
            }
        }
    }

}
