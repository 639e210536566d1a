/*
 * Plain holder of the mailing information: each of the seven string values is paired with an int
 * id, and DynamicFormAdapter.loadDefaults copies the strings into matching form fields.
 */
package com.solmetra.psomobile.data;

/**
 * The user's mailing information: each value with its server id.
 */
public class FieldDefaults
{
    public boolean needsUpload;
    public int dateId;
    public int cityId;
    public int stateId;
    public int pointId;
    public int typeId;
    public int notaryId;
    public int stateOfResidenceId;
    public String mailingDate;
    public String city;
    public String state;
    public String mailingPoint;
    public String mailingType;
    public String notaryCounty;
    public String stateOfResidence;
}
