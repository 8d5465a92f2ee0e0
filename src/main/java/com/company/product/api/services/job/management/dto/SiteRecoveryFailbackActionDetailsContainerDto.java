package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsContainerDto {
    private Boolean appAwareEnabled;
    private String availabilityZoneVid;
    private String credentialVid;
    private Long id;
    private Boolean launchIntoEc2Classic;
    private String mappings;
    private String parentContainerSourceVid;
    private Integer position;
    private String primaryIp;
    private String reipCredentialVid;
    private Boolean reipEnabled;
    private String savepointVid;
    private List<String> securityGroupVids;
    private String sourceVid;
    private String target;
    private String targetAvailabilityZoneVid;
    private String targetInstanceAccessType;
    private String targetInstanceType;
    private String targetKeyPairVid;
    private String targetLuVid;
    private String targetPath;
    private List<String> targetSecurityGroupVids;
    private String targetStoragePath;
    private String targetStorageVid;
    private String targetSubnetVid;
    private String targetVid;
    private String targetVmFolderVid;
    private String targetVpcVid;
    private String type;
    private boolean plannedForRemoval;
    private String targetName;
}
