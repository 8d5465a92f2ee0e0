/*
 * Single int counter, 0 after the no-args constructor; the all-args constructor takes the count
 * directly.
 */
package com.company.product.api.services.notification.visual.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Errors of monitoring, for the notification area.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class MonitoringNotificationStateInfoDto {
    private int errorCount;
}
