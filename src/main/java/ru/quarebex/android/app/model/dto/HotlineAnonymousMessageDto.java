/*
 * Message text together with the sender's name and phone number.
 */
package ru.quarebex.android.app.model.dto;

public class HotlineAnonymousMessageDto {
    public String MessageText;
    public String Name;
    public String PhoneNumber;
}
