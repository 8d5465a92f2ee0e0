/*
 * Groups the four notification counters; each part is an object reference, so it stays null until
 * set through the chainable setters.
 */
package com.company.product.api.services.notification.visual.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the notification area shows.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetNotificationsResponseDto {
    private JobNotificationStateInfoDto job;
    private ConfigNotificationStateInfoDto config;
    private ActivityNotificationStateInfoDto activity;
    private MonitoringNotificationStateInfoDto monitoring;
}
