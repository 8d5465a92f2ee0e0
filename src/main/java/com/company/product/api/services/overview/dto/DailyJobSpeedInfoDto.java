/*
 * One job's speed; all three fields are boxed and may be null.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DailyJobSpeedInfoDto {
    private Long jobId;
    private String jobName;
    private Long speed;
}
