package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsObjectDto {
    private Boolean appAwareEnabled;
    private String credentialVid;
    private Long id;
    private String launchIntoEc2Classic;
    private ComponentMappingDto[] mappings;
    private String parentContainerSourceVid;
    private Integer position;
    private String reipCredentialVid;
    private Boolean reipEnabled;
    private String savepointVid;
    private String sourceVid;
    private String targetInstanceAccessType;
    private String targetInstanceType;
    private String targetKeyPairVid;
    private String targetLuVid;
    private String targetStoragePath;
    private String targetStorageVid;
    private String targetVid;
    private String targetVmFolderVid;
    private String targetVpcVid;
    private boolean plannedForRemoval;
}
