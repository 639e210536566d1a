package com.solmetra.psomobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Information about a visit.
 */
public class Visit implements Parcelable
{
    public int addressId;
    public int visitId;
    public boolean isCompleted;
    public String technician = "";
    public String description = "";
    public boolean isCorporate;
    public Date activatedDate;
    public int serviceTime;
    public Date scheduledDate;
    public boolean isActivated;
    public boolean isExpedited;
    public boolean isOpen;
    int sequence = -1;
    public int attemptId = -1;
    public int jobType;
    public String serviceType;
    public String customerName;
    public boolean isRescheduled;
    public int routeOrder = -1;
    boolean isLocked;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(addressId);
        dest.writeInt(visitId);
        dest.writeByte((byte) (isCompleted ? 1 : 0));
        dest.writeString(technician);
        dest.writeString(description);
        dest.writeInt(jobType);
        dest.writeByte((byte) (isCorporate ? 1 : 0));
        dest.writeInt(serviceTime);
        dest.writeInt(attemptId);
        dest.writeByte((byte) (isActivated ? 1 : 0)); // isActivated
        dest.writeByte((byte) (isExpedited ? 1 : 0)); // isExpedited
        dest.writeByte((byte) (isOpen ? 1 : 0)); // isOpen
        dest.writeByte((byte) (isLocked ? 1 : 0)); // isLocked
        dest.writeString(customerName);
        dest.writeString(serviceType);
        dest.writeInt(sequence);
        dest.writeByte((byte) (isRescheduled ? 1 : 0)); // isRescheduled
        dest.writeInt(routeOrder);
        dest.writeSerializable(activatedDate);
        dest.writeSerializable(scheduledDate);
    }

    // Parcel constructor
    private Visit(Parcel in)
    {
        addressId = in.readInt();
        visitId = in.readInt();
        isCompleted = (in.readByte() != 0);
        technician = in.readString();
        description = in.readString();
        jobType = in.readInt();
        isCorporate = (in.readByte() != 0);
        serviceTime = in.readInt();
        attemptId = in.readInt();
        isActivated = (in.readByte() != 0); // isActivated
        isExpedited = (in.readByte() != 0); // isExpedited
        isOpen = (in.readByte() != 0); // isOpen
        isLocked = (in.readByte() != 0); // isLocked
        customerName = in.readString();
        serviceType = in.readString();
        sequence = in.readInt();
        isRescheduled = (in.readByte() != 0); // isRescheduled
        routeOrder = in.readInt();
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
        technician = "";
        description = "";
        sequence = -1;
        attemptId = -1;
        routeOrder = -1;
    }
}
