package com.solmetra.psomobile.data;

/**
 * Fields that control syncing.
 */
public class SyncSettings
{
    public String serverUrl;
    public boolean wifiOnly;
    public boolean enabled;
    public int interval;
}
