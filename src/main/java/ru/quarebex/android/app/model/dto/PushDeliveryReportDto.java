/*
 * List of delivered push records, created as an empty, growable ArrayList.
 */
package ru.quarebex.android.app.model.dto;

import java.util.ArrayList;
import java.util.List;

public class PushDeliveryReportDto {
    public List<PushDeliveryDto> DeliveredPushes;

    public PushDeliveryReportDto() {
        DeliveredPushes = new ArrayList<>();
    }
}
