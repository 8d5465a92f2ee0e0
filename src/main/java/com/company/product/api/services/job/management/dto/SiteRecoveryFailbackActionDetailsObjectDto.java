/*
 * One failback object with its own target settings. Its container is the one whose sourceVid
 * equals parentContainerSourceVid, and both carry some of the same target fields.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An object of a failback action, with its target and component mappings.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryFailbackActionDetailsObjectDto {
    private Long id;
    private Integer position;
    private String savepointVid;
    private String sourceVid;
    private String targetName;
    private String targetVid;
    private String parentContainerSourceVid;
    private String targetLuVid;
    private Boolean launchIntoEc2Classic;
    private String targetInstanceType;
    private String targetInstanceAccessType;
    private String targetVpcVid;
    private String targetKeyPairVid;
    /**
     * Boxed, so null is distinct from false; reipCredentialVid is held beside it.
     */
    private Boolean reipEnabled;
    private String reipCredentialVid;
    private String targetStoragePath;
    private String targetStorageVid;
    private String targetVmFolderVid;
    /**
     * Boxed like the other Boolean flags here, so null, true and false are three states.
     */
    private Boolean appAwareEnabled;
    private String credentialVid;
    /**
     * Typed as the base ComponentMappingDto, so instances of
     * SiteRecoveryFailbackActionDetailsObjectComponentMappingDto fit here as well.
     */
    private ComponentMappingDto[] mappings;
    /**
     * Set by the client for an object it removed; such objects are dropped on save.
     */
    private boolean plannedForRemoval;
}
