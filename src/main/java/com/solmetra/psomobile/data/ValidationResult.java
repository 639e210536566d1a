package com.solmetra.psomobile.data;

import java.util.List;

/**
 * Holds a result from a server validation.
 */
public class ValidationResult
{
    public int code;
    public String message;
    public List<ErrorInfo> errors;
}
