package com.solmetra.psomobile.data;

/**
 * Represents a message to be delivered to the server.
 */
public class OutboundMessage
{
    public int id;
    public String text;
    final public String typeName = "Message";
    public boolean isRead = false;
    public boolean isConfirmed = false;
    public int rowNumber;
}
