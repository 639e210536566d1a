package com.solmetra.psomobile.data;

/**
 * An error entry of a validation result.
 */
public class ErrorInfo
{
    public int errorCode;
    public int severity;
    public String message;
}
