/*
 * Delay of a wait step: timeToWait counts units of timeToWaitType, so 5 with HOUR means five
 * hours.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryWaitActionDetailsDto {

    public enum TIME_TO_WAIT_TYPE {
        MINUTE, HOUR
    }

    private Integer timeToWait;
    private TIME_TO_WAIT_TYPE timeToWaitType;
}
