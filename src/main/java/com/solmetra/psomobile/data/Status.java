package com.solmetra.psomobile.data;

/**
 * Represents a status value.
 */
public class Status
{
    public String label;
    public String shortLabel;
    public boolean isDefault;
    public boolean isHidden = false;
    public boolean isActive;
    public int iconRes;
    public int textRes;
    public int sortOrder;
    public String colorHex;
    public int priority = 0;
    public String detail;

    public String getDisplayLabel()
    {
        if (label == null)
        {
            label = "OUTDATED";
        }
        if (detail == null || detail.isEmpty())
        {
            return label;
        }
        return String.format("%s - %s", label, detail);
    }

    private final int index = nextIndex++;

    public String getIndexText()
    { return Integer.toString(index); }

    private static int nextIndex = -1;
}
