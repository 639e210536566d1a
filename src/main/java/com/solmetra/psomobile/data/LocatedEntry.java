package com.solmetra.psomobile.data;

import android.location.Location;
import android.location.LocationManager;

/**
 * A lookup entry together with a location.
 */
public class LocatedEntry
{
    public LookupEntry entry;
    public Location location = new Location(LocationManager.PASSIVE_PROVIDER);
}
