package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionItemExecutionInfo {
    private DateTime finished;
    private String itemName;
    private DateTime started;
    private String state;
    private String itemVid;
    private Integer position;
    private Integer progress;
}
