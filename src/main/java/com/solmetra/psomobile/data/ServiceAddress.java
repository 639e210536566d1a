/*
 * Holds one service address with its visits and notes, and builds text forms of it. Each getter
 * starts from street and appends the other parts through joinPart. joinPart adds a separator only
 * when text already exists, so missing parts leave no stray commas.
 */
package com.solmetra.psomobile.data;

import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import java.util.List;
import java.util.Locale;

/**
 * Information about a service address, including the defendants.
 */
public class ServiceAddress
{
    public int id;
    public String street = "";
    public List<Visit> defendants;
    public CaseNote[] notes;
    public boolean isExpedited;
    public String suite;
    public String city;
    public String state;
    public String zip;
    public int jobAddressId;
    public boolean useCoordinates;
    public Location location;

    /**
     * Returns only the piece to append, not the whole string. A null or empty more yields "".
     */
    private String joinPart(String accum, String more, boolean useHtml)
    {
        String result = "";
        if ((more != null) && !more.isEmpty())
        {
            if (!accum.isEmpty())
            {
                result += (useHtml) ? "<br>" : ", ";
            }
            result += more;
        }
        return result;
    }

    /**
     * A linear search over defendants that returns null when no visit has that job id.
     */
    public Visit findVisitById(int jobId)
    {
        for (Visit visit : defendants)
        {
            if (visit.jobId == jobId)
            {
                return visit;
            }
        }
        return null;
    }

    public ServiceAddress()
    {
        useCoordinates = false;
        street = "";
        suite = "";
        city = "";
        state = "";
        zip = "";
        jobAddressId = -1;
    }

    public ServiceAddress(int _id, String address, List<Visit> _defendants)
    {
        id = _id;
        street = address;
        defendants = _defendants;
        useCoordinates = false;
    }

    public String getAddress()
    {
        String address = street;
        address += joinPart(address, suite, false);
        return address;
    }

    public String getMapsLocation()
    {
        if (useCoordinates)
        {
            // Locale.US forces a dot as the decimal separator, so the script text is the same in
            // any device locale.
            return String.format(Locale.US, "new google.maps.LatLng(%f,%f)",
                location.getLatitude(),
                location.getLongitude());
        }
        else
        {
            // For example, street "12 Main St", an empty suite, city "Springfield", state "IL" and
            // zip "62701" give "12 Main St, Springfield, IL, 62701".
            String address = street;
            address += joinPart(address, suite, false);
            address += joinPart(address, city, false);
            address += joinPart(address, state, false);
            address += joinPart(address, zip, false);
            return address;
        }
    }

    public String getAddressFromNumber()
    {
        String address = getMapsLocation();
        // Drops leading characters until one is a digit, so "Apt B 12 Main St" becomes "12 Main
        // St". If one character or none remains, the full location is used instead.
        while (address.length() > 1 && !Character.isDigit(address.charAt(0)))
        {
            address = address.substring(Math.min(address.length(), 1));
        }
        if (address.length() <= 1)
        {
            address = getMapsLocation();
        }
        return address;
    }

    public Spanned getHtmlAddress()
    {
        String address = street;
        address += joinPart(address, suite, false);
        // Only the city is joined with "<br>", so the rendered address breaks onto a new line
        // before the city.
        address += joinPart(address, city, true);
        address += joinPart(address, state, false);
        address += joinPart(address, zip, false);
        return Html.fromHtml(address);
    }
}
