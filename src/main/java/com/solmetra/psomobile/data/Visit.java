/*
 * Holds one job visit for a defendant and lets it pass between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * because a Parcel carries values without names. The platform uses CREATOR to call that
 * constructor and to size arrays.
 */
package com.solmetra.psomobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Information about a visit.
 */
public class Visit implements Parcelable
{
    public int defendantId;
    public int jobId;
    public boolean isCompleted;
    public String defendantName = "";
    public String fileNumber = "";
    public boolean isCorporate;
    public Date activatedDate;
    public int caseId;
    public Date scheduledDate;
    public boolean isActivated;
    public boolean hasSavedServiceWork;
    public boolean hasSavedNonServiceWork;
    /**
     * -1 marks no case attempt; both the field initializer and the default constructor set it.
     */
    int caseAttemptId = -1;
    public int jobCaseId = -1;
    public int statusId;
    public String caseCounty;
    public String caseState;
    public boolean hasCompletedWork;
    public int jobAddressId = -1;
    boolean savedWorkComplete;

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes here is the wire format. Adding or moving a write without the
        // matching read in the constructor shifts every later value.
        dest.writeInt(defendantId);
        dest.writeInt(jobId);
        // Booleans are written as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (isCompleted ? 1 : 0));
        dest.writeString(defendantName);
        dest.writeString(fileNumber);
        dest.writeInt(statusId);
        dest.writeByte((byte) (isCorporate ? 1 : 0));
        dest.writeInt(caseId);
        dest.writeInt(jobCaseId);
        dest.writeByte((byte) (isActivated ? 1 : 0)); // isActivated
        dest.writeByte((byte) (hasSavedServiceWork ? 1 : 0)); // hasSavedServiceWork
        dest.writeByte((byte) (hasSavedNonServiceWork ? 1 : 0)); // hasSavedNonServiceWork
        dest.writeByte((byte) (savedWorkComplete ? 1 : 0)); // savedWorkComplete
        dest.writeString(caseState);
        dest.writeString(caseCounty);
        dest.writeInt(caseAttemptId);
        dest.writeByte((byte) (hasCompletedWork ? 1 : 0)); // hasCompletedWork
        dest.writeInt(jobAddressId);
        // Dates are written as serialized objects and cast back to Date on read.
        dest.writeSerializable(activatedDate);
        dest.writeSerializable(scheduledDate);
    }

    // Parcel constructor
    private Visit(Parcel in)
    {
        defendantId = in.readInt();
        jobId = in.readInt();
        isCompleted = (in.readByte() != 0);
        defendantName = in.readString();
        fileNumber = in.readString();
        statusId = in.readInt();
        isCorporate = (in.readByte() != 0);
        caseId = in.readInt();
        jobCaseId = in.readInt();
        isActivated = (in.readByte() != 0); // isActivated
        hasSavedServiceWork = (in.readByte() != 0); // hasSavedServiceWork
        hasSavedNonServiceWork = (in.readByte() != 0); // hasSavedNonServiceWork
        savedWorkComplete = (in.readByte() != 0); // savedWorkComplete
        caseState = in.readString();
        caseCounty = in.readString();
        caseAttemptId = in.readInt();
        hasCompletedWork = (in.readByte() != 0); // hasCompletedWork
        jobAddressId = in.readInt();
        activatedDate = (Date) in.readSerializable();
        scheduledDate = (Date) in.readSerializable();
    }

    // Parcel creator
    public static final Parcelable.Creator<Visit> CREATOR =
        new Parcelable.Creator<Visit>()
        {
            @Override
            public Visit createFromParcel(Parcel in)
            {
                return new Visit(in);
            }

            @Override
            public Visit[] newArray(int size)
            {
                return new Visit[size];
            }
        };

    // Default constructor
    public Visit()
    {
        // Repeats the field initializers, so a new Visit starts with empty strings and -1 ids.
        defendantName = "";
        fileNumber = "";
        caseAttemptId = -1;
        jobCaseId = -1;
        jobAddressId = -1;
    }
}
