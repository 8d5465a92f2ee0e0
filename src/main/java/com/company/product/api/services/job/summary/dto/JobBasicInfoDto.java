package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class JobBasicInfoDto {
    private ApiConstants.HvType hvType;
    private Long id;
    private String jobStatus;
    private ApiConstants.JOB_TYPE jobType;
    private boolean disabled;
    private Integer jobPriority;
    private DateTime lastRunDate;
    private Long lastRunSpeed;
    private String lastRunStatus;
    private String name;
}
