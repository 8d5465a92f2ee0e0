/*
 * Flattens a backup object for clients: identity and source kind, a running status with progress,
 * the corrupted and notFound counts, consumed space, links to its repository, transporter and job,
 * and its lock state.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A backup object as the remote API shows it, with its lock, job and storage (repository or
 * tape cartridge) references.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectDto {
    public enum SOURCE_TYPE {
        VM_BACKUP, SELF_BACKUP, OUTLOOK, ONE_DRIVE, SHARE_POINT, VCLOUD_VAPP, VCLOUD_VM, O365_GROUP, SHARE_POINT_GROUP,
        OUTLOOK_USER, OUTLOOK_OTHER, SHARE_POINT_PERSONAL, O365_TEAMS
    }

    public enum STATUS {
        NONE, VERIFY_BACKUP, STOPPING_VERIFY_BACKUP, REPAIRING
    }

    private Long id;
    private String uuid;
    private String name;
    private ApiConstants.HvType hvType;
    private SOURCE_TYPE sourceType;
    private STATUS status;
    private Integer progress;
    private DateTime updated;
    private DateTime lastSavePointCreatedDate;
    private boolean hasRootDisk;
    private boolean accessible;
    private boolean vmTemplate;
    /**
     * isChild is a boxed Boolean while the other flags are primitive, so it is the only flag that
     * can be null.
     */
    private Boolean isChild;
    private Integer corrupted;
    private Integer notFound;
    private Long consumed;
    private boolean hasImmutableSavepoint;
    private String repositoryVid;
    private String transporterVid;
    private String jobName;
    private String jobUuid;
    /**
     * existJob is a separate flag from jobName and jobUuid; nothing in this class ties them
     * together.
     */
    private boolean existJob;
    /**
     * The two lock flags are independent primitives. lockReasons holds the
     * ApiConstants.LOCK_REASON values next to them.
     */
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
