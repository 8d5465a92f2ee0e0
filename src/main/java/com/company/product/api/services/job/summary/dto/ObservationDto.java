package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ObservationDto {
    private String events;
    private Integer sampleCount;
    private DateTime timestamp;
    private int value;
    private int value1;
}
