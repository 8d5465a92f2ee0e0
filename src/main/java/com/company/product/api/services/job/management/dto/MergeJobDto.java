/*
 * Lists a job for merge selection with its id, name, type, storage type and merge slot, plus
 * primitive editing and backup flags that read false when unset.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MergeJobDto {
    private boolean editingJob;
    private boolean fromBackup;
    private Long id;
    private ApiConstants.JOB_TYPE jobType;
    private String mergeJobSlot;
    private String name;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
}
