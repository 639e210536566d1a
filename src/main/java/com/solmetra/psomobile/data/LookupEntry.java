package com.solmetra.psomobile.data;

/**
 * A labelled lookup entry.
 */
public class LookupEntry
{
    public String label;
    public int code;
    public int jobAssignmentId;
}
