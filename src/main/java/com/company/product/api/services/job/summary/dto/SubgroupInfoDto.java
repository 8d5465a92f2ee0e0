package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SubgroupInfoDto {
    private boolean hasLastRun;
    private Long id;
    private int jobCount;
    private String name;
    private String status;
}
