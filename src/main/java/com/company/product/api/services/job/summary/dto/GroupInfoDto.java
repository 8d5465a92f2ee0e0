package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GroupInfoDto {
    private Long[] immediateChildJobIds;
    private Map<ApiConstants.HvType,Map<ApiConstants.JOB_TYPE,Integer>> jobCount;
    private int lrJobFailed;
    private int lrJobOk;
    private int lrJobStopped;
    private String name;
    private String status;
    private Integer vmCount;
    private boolean hasLastRun;
    private Long[] childJobIds;
    private boolean enabled;
    private int sourcesAllocatedSize;
    private Collection<StorageInfoDto> storages;
    private Collection<TransporterInfoDto> transporters;
}
