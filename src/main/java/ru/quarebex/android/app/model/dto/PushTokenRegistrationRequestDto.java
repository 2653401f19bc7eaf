/*
 * Pairs a push token with an installation id.
 */
package ru.quarebex.android.app.model.dto;

public class PushTokenRegistrationRequestDto {
	public String Token;
	public String InstallationId;
}
