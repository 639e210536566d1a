package com.solmetra.psomobile.data;

import java.util.Date;

/**
 * A job id together with the time its state changed.
 */
public class TimestampedRecord
{
    public Date date;
    public int jobId;
}
