/*
 * Counts transporter tasks that run and that wait, both ints defaulting to 0.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TaskStatisticBasicInfoDto {
    private int runningTasks;
    private int waitingTasks;
}
