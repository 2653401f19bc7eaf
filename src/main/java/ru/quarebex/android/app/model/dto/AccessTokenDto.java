/*
 * Public-field holder for an access token with its type, expiry and user name.
 */
package ru.quarebex.android.app.model.dto;

public class AccessTokenDto {
    public String access_token;
    public String token_type;
    public int expires_in;
    public String userName;
}
