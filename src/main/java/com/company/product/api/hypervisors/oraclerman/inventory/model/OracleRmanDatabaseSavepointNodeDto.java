/*
 * Describes one backup of an Oracle database as a tree node. The three nested enums bound the
 * backup type, status and device values. Every other field is boxed, so null marks a value that
 * was never set.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A backup set of an Oracle database in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseSavepointNodeDto extends InventoryNodeImpl {

    public enum BACKUP_TYPE {FULL, INCR}

    public enum STATUS {AVAILABLE, UNAVAILABLE, EXPIRED}

    public enum DEVICE_TYPE {DISK, SBT_TAPE}

    /**
     * This is a separate field from the identifier that the inherited setIdentifier sets, and the
     * two are not kept in step.
     */
    private Long id;
    private BACKUP_TYPE backupType;
    private STATUS status;
    private DEVICE_TYPE deviceType;
    private String key;
    private Boolean compressed;
    private Long scn;
    private DateTime scnTime;
    private Integer level;
    private Long size;
}
