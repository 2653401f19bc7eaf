/*
 * User id plus a UTC timestamp, both set through the only constructor.
 */
package ru.quarebex.android.app.model.dto;

public class LogoutDetailsDto {
    public String userId;
    public long UtcTimeStamp;
    public LogoutDetailsDto(String pUserId, long pUtcTimeStamp) {
        this.userId = pUserId;
        this.UtcTimeStamp = pUtcTimeStamp;
    }
}
