/*
 * Target settings of one container in a failover step, keyed by its sourceVid. It holds the
 * failback container's fields except targetStorageVid and targetVmFolderVid, so code copying
 * between the two must skip those.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A container of a failover action, whose objects share its target settings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetailsContainerDto {
    private Long id;
    private Integer position;
    private String sourceVid;
    private String targetPath;
    private Boolean launchIntoEc2Classic;
    private String targetInstanceType;
    private String targetLuVid;

    private String targetVpcVid;
    private String targetSubnetVid;
    private String targetAvailabilityZoneVid;
    /**
     * Several security group vids are held in one String.
     */
    private String targetSecurityGroupVids;
    private String targetKeyPairVid;
    private String targetInstanceAccessType;
}
