package com.solmetra.psomobile.data;

/**
 * Information specific to a server.
 */
class ServerConfig
{
    public String url;
    public String username;
    public String token;
    public boolean enabled;
}
