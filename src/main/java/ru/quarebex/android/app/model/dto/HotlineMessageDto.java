/*
 * Carries only the text of a message, with no sender details.
 */
package ru.quarebex.android.app.model.dto;

public class HotlineMessageDto {
    public String MessageText;
}
