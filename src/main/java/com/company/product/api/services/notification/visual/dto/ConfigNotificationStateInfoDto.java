/*
 * Holds one error count per configuration area and a separate total; nothing here derives
 * totalErrorCount from the others, so whoever fills the object sets it explicitly.
 */
package com.company.product.api.services.notification.visual.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Configuration errors by kind, for the notification area.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ConfigNotificationStateInfoDto {
    private int inventoryErrorCount;
    private int transporterErrorCount;
    private int repositoryErrorCount;
    private int tapeErrorCount;
    private int licenseErrorCount;
    private int totalErrorCount;
}
