package com.solmetra.psomobile.data;

/**
 * A license as the older licenses table held it, before it moves to newLicenses.
 */
class ServerConfig
{
    public String typeName;
    public String serverName;
    public String number;
    public boolean isDefault;
}
