/*
 * Per-source settings of a job: where the source sits, which credentials are used, and its target
 * settings. Boxed flags may be null, while the two log truncation flags are primitive and read
 * false unless set. nextRunAction applies once the destination changes.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A source of a job and where it goes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SourceObjectDto {

    /**
     * What to do with the current target of a source whose destination changed: forget it and
     * keep its data, or forget it and remove its data.
     */
    public enum NEXT_RUN_ACTION {
        FORGET_KEEP_TARGET, FORGET_REMOVE_TARGET
    }

    private Long id;
    private Integer position;
    private String sourceVid;
    private String parentContainerSourceVid;
    private String savepointVid;
    /**
     * Separate credential vids exist for Exchange and SQL log truncation and for file indexing,
     * beside this general one.
     */
    private String credentialVid;
    private String exchangeLogTruncationCredentialVid;
    private String sqlLogTruncationCredentialVid;
    private String fileIndexingCredentialVid;
    private String targetVid;
    private String targetName;
    private String targetLuVid;
    private String targetStorageVid;
    private String targetStoragePath;
    private String targetVmFolderVid;
    private String targetInstanceType;
    private String targetInstanceAccessType;
    private String targetVpcVid;
    private String targetKeyPairVid;
    private Boolean launchIntoEc2Classic;
    private Boolean appAwareEnabled;
    private Boolean reipEnabled;
    private String reipCredentialVid;
    private boolean exchangeLogTruncationEnabled;
    private boolean sqlLogTruncationEnabled;
    /**
     * rpo and journalSize are boxed and may be null.
     */
    private Integer rpo;
    private Long journalSize;
    private Boolean dataConsistencyCheckEnabled;
    /**
     * Typed as the base ComponentMappingDto, so any subclass instance fits.
     */
    private ComponentMappingDto[] mappings;
    /**
     * Stays null until set; otherwise one of the two forget actions.
     */
    private NEXT_RUN_ACTION nextRunAction;
}
