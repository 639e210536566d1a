package com.solmetra.psomobile.data;

import java.util.Date;

/**
 * A service attempt: its local id, the online id the server gave it, and whether it is finished.
 */
public class ScheduleSlot
{
    public boolean finished;
    public int onlineId;
    public int localId;
    public Date attemptedOn;

    public boolean hasOnlineId()
    { return onlineId > 0; }
}
