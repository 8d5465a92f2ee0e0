package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListSavepointsResponse {
    private String allocatedInKb;
    private String backupRepositories;
    private String capacityInKb;
    private String currentLoad;
    private Long data;
    private Integer diskCount;
    private boolean valid;
}
