/*
 * Places one container in a job by position and maps its source vid to target vids, plus target
 * path, storage, folder and cloud placement settings.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A container of a job, such as a folder or a host, whose content the job processes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobContainerDto {
    private Long id;
    private Integer position;
    private String sourceVid;
    /**
     * Holds a list, so one source vid can pair with several target vids.
     */
    private List<String> targetVid;
    private String targetPath;
    private String targetStorageVid;
    private String targetVmFolderVid;
    private String targetLuVid;
    private String targetInstanceType;
    /**
     * A boxed Boolean, so null is distinct from false.
     */
    private Boolean launchIntoEc2Classic;
    private String targetVpcVid;
    private String targetSubnetVid;
    private String targetAvailabilityZoneVid;
    private String targetSecurityGroupVids;
    private String targetKeyPairVid;
    private String targetInstanceAccessType;
}
