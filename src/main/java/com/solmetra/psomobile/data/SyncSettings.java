package com.solmetra.psomobile.data;

/**
 * A type of server license, and whether a license of this type needs a number.
 */
public class SyncSettings
{
    public String name;
    public boolean archived;
    public boolean numberMandatory;
    public int id;
}
