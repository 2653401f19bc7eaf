/*
 * Serializable record of one received push. It holds the notification id, the UTC epoch time taken
 * at construction, and a used flag that callers can change later through setIsUsed.
 */
package ru.quarebex.android.app.push;

import java.io.Serializable;

import ru.quarebex.android.app.helpers.DateTimeHelper;

public class ReceivedPushDetails implements Serializable
{
    private String notificationId;      // Received push notification Id
    private long receivedTimeStamp;     // Utc epoch time
    private boolean isUsed;             // true if push has been used


    public ReceivedPushDetails(String notificationId, boolean isUsed)
    {
        // The timestamp comes from the device clock when the object is created, which is when the
        // message is handled, not a time read from the payload.
        this.receivedTimeStamp = DateTimeHelper.getUtcEpochTimestamp();

        this.notificationId = notificationId;
        this.isUsed = isUsed;
    }



    public String getNotificationId()
    {
        return notificationId;
    }


    public long getReceivedTimeStamp()
    {
        return receivedTimeStamp;
    }


    public void setIsUsed(boolean isUsed)
    {
        this.isUsed = isUsed;
    }


    public boolean getIsUsed()
    {
        return this.isUsed;
    }

}
