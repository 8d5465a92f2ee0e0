package com.company.product.api.plugin.features.repository.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A backup object kept in a repository. Each plugin's subclass holds its own savepoint type.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractPluginBackupObject {
    private String uuid;
    private String name;
    private DateTime lastUpdated;
    private Long consumedSize;
    private SOURCE_TYPE sourceType;
    private Boolean isChild = false;
    private List<String> childBackupObjectUuids = new ArrayList<>();
    private boolean ignoreUpdateRetentionTime;
    /** Items the backup had to leave out. */
    private Long skippedItemCount;

    public abstract List<? extends AbstractPluginSavepoint> getSavepoints();

    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        ONE_DRIVE,
        SHARE_POINT,
        SHARE_POINT_PERSONAL,
        SHARE_POINT_GROUP,
        O365_GROUP,
        O365_TEAMS,
        VCLOUD_VAPP,
        VCLOUD_VM
    }
}
