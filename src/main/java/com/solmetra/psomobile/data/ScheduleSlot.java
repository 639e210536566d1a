package com.solmetra.psomobile.data;

import java.util.Date;

/**
 * Information about a schedule slot.
 */
public class ScheduleSlot
{
    public boolean isBooked;
    public int capacity;
    public int slotId;
    public Date startTime;

    public boolean hasCapacity()
    { return capacity > 0; }
}
