/*
 * One push notification's id, the time it arrived, and whether it was used.
 */
package ru.quarebex.android.app.model.dto;

public class PushDeliveryDto {
    public String NotificationId;
    public long ReceivedTimeStamp;
    public boolean IsUsed;
}
