package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class LogicalStepDto {
    private long duration;
    private DateTime finished;
    private Long id;
    private String newProcessedItem;
    private String processedItem;
    private DateTime started;
    private String state;
    private String step;
}
