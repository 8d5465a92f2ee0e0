/*
 * Adds backup object attributes to an inventory node. Since isChild is a boxed Boolean, Lombok
 * names its accessors getIsChild and setIsChild, while the boolean fields get is-prefixed getters.
 * childBackupObjectUuids is a single String.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectNode extends InventoryNodeImpl {
    private boolean hasRootDisk;
    private String storageVid;
    private String sourceType;
    private boolean hasImmutableSavepoint;
    private Boolean isChild;
    private String uuid;
    private String childBackupObjectUuids;
    private boolean vmTemplate;
    private String jobName;
    private BackupObjectExtendedNodeInfo extendedInfo;
    private String nameWithDescription;
    private String jobUuid;
}
