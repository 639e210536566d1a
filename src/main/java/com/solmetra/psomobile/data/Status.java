/*
 * Holds one license record for display; getDisplayLabel joins its type and number, and each
 * instance takes a running index from a shared static counter.
 */
package com.solmetra.psomobile.data;

/**
 * Represents a status value.
 */
public class Status
{
    public String typeName;
    public String notaryCounty;
    public boolean isArchived;
    public boolean isEdited = false;
    public boolean isDefault;
    public int stateId;
    public int countyId;
    public int typeId;
    public String serverName;
    public int id = 0;
    public String number;

    public String getDisplayLabel()
    {
        if (typeName == null)
        {
            // This replaces a null type name in the field itself, not just in the label.
            typeName = "OUTDATED";
        }
        if (number == null || number.isEmpty())
        {
            return typeName;
        }
        return String.format("%s - %s", typeName, number);
    }

    /**
     * Static fields are set first, so the first Status gets -1, the next gets 0, and so on.
     */
    private final int index = nextIndex++;

    public String getIndexText()
    { return Integer.toString(index); }

    private static int nextIndex = -1;
}
