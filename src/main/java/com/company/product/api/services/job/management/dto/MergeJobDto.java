package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MergeJobDto {
    private String editingJob;
    private String fromBackup;
    private Long id;
    private String jobType;
    private String mergeJobSlot;
    private String name;
    private String targetStorageType;
}
