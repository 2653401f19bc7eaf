package ru.quarebex.android.app.model.domain;

import java.io.Serializable;

/**
 * A logout the server has not confirmed yet; kept in the app data until it is sent.
 */
public class LogoutDetails implements Serializable {
    private final String userId;
    private final long utcTimeStamp;

    public LogoutDetails(String userId, long utcTimeStamp) {
        this.userId = userId;
        this.utcTimeStamp = utcTimeStamp;
    }

    public String getUserId() {
        return userId;
    }

    public long getUtcTimeStamp() {
        return utcTimeStamp;
    }
}
