/*
 * Type, title and message text of one push notification.
 */
package ru.quarebex.android.app.model.dto;

public class PushDataDto {
    public String Type;
    public String Title;
    public String Message;
}
