package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryActionInfoDto {
    private String type;
    private String actionMode;
    private Boolean enabled;
    private String errorHandlingMode;
    private Long id;
    private Integer position;
    private String uuid;
    private String waitingBehavior;
}
