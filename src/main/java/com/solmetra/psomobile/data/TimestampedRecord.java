package com.solmetra.psomobile.data;

import java.util.Date;

/**
 * A count together with a timestamp.
 */
public class TimestampedRecord
{
    public Date timestamp;
    public int count;
}
