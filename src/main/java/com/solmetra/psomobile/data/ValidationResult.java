package com.solmetra.psomobile.data;

import java.util.List;

/**
 * A US state with its counties.
 */
public class ValidationResult
{
    public int id;
    public String name;
    public List<ErrorInfo> counties;
}
