package com.solmetra.psomobile.data;

/**
 * Information about a customer record.
 */
public class CustomerRecord
{
    public int customerId;
    public String name;
    public String phone;
    public int serviceAreaId;
}
