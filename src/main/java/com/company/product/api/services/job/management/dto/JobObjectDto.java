package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectDto {
    private Long id;
    private String mappings;
    private String sourceVid;
    private String targetStorageVid;
    private String nextRunAction;
    private String reipCredentialVid;
    private Boolean reipEnabled;
    private String targetVid;
}
