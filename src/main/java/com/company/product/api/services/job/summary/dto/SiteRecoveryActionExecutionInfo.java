package com.company.product.api.services.job.summary.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionExecutionInfo {
    private List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions;
    private String actionType;
    private DateTime finished;
    private DateTime started;
    private String state;
    private Integer actionPosition;
    private String actionUuid;
    private Integer progress;
}
