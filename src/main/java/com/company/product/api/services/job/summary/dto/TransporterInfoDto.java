package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterInfoDto {
    private String currentTotalLoad;
    private boolean isAuto;
    private String maxLoadFactor;
    private String name;
    private String state;
    private boolean usedAsProxy;
    private boolean usedAsSource;
    private boolean usedAsTarget;
    private String vid;
}
