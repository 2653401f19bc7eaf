/*
 * Holds the app's Serializable state: cached reference data, session and user details, device
 * identifiers, push records, read-news ids and the last logout. Callers read the getters and
 * change state through the setters or the returned lists. For Java serialization to succeed, every
 * stored value must itself be serializable.
 */
package ru.quarebex.android.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.quarebex.android.app.model.domain.LogoutDetails;
import ru.quarebex.android.app.model.domain.User;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.push.ReceivedPushDetails;

public class AppData implements Serializable {
    /**
     * It starts as a Database built from a fresh DatabaseDto, so a new instance is not null but
     * counts as empty until fuel types arrive.
     */
    private Database database = new Database(new DatabaseDto());

    private String accessToken;
    private User user;
    private String installationId;
    private String pushToken;
    private String secretKey;
    private List<Integer> readNewsIds = new ArrayList<>();
    private List<ReceivedPushDetails> pushReceivedStatuses = new ArrayList<>();
    private LogoutDetails lastLogoutDetails = null;

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    /**
     * Only fuel types are checked: a database with stations but no fuel types still reports empty.
     */
    public boolean isEmpty() {
        return this.database == null || database.getFuelTypes().size() == 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * The accessor names differ from the field, so the value is stored and serialized under
     * secretKey.
     */
    public String getEncodeKey() {
        return secretKey;
    }

    public void setEncodeKey(String encodeKey) {
        this.secretKey = encodeKey;
    }

    /**
     * This returns the live list, not a copy. With no setter, read ids are recorded by adding to
     * it.
     */
    public List<Integer> getReadNewsIds() {
        return this.readNewsIds;
    }

    /**
     * This is the live list as well, so callers add push records to it directly.
     */
    public List<ReceivedPushDetails> getReceivedPushes() {
        return this.pushReceivedStatuses;
    }

    public LogoutDetails getLastLogoutDetails() {
        return lastLogoutDetails;
    }

    public void setLastLogoutDetails(LogoutDetails lastLogoutDetails) {
        this.lastLogoutDetails = lastLogoutDetails;
    }
}
