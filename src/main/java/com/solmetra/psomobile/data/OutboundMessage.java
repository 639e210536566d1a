package com.solmetra.psomobile.data;

/**
 * Represents a message to be delivered to the server.
 */
public class OutboundMessage
{
    public int kind;
    public String text;
    final public String typeName = "Message";
    public boolean isPending = false;
    public boolean isSent = false;
    public int retryCount;
}
