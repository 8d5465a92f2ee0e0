/*
 * Counts failed and running activities as plain ints, so both read 0 after the no-args
 * constructor; the all-args constructor takes the error count first.
 */
package com.company.product.api.services.notification.visual.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Failed and running activities, for the notification area.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class ActivityNotificationStateInfoDto {
    private int errorCount;
    private int runningCount;
}
