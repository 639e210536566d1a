package com.solmetra.psomobile.data;

/**
 * A county of a US state.
 */
public class ErrorInfo
{
    public int id;
    public int stateId;
    public String name;
}
