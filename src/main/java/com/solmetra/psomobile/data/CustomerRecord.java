package com.solmetra.psomobile.data;

/**
 * A service note: its text, the service type and state it is for, and its display order.
 */
public class CustomerRecord
{
    public int serviceId;
    public String state;
    public String text;
    public int displayOrder;
}
