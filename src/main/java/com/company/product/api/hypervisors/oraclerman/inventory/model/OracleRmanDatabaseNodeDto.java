/*
 * Models an Oracle database node of the inventory tree. The constructor fills the summary fields
 * in one call. extendedInfo is attached later through its chained setter and stays null until a
 * caller sets it.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Oracle database in the inventory tree: its version, size (KB), licensed units and whether RMAN holds backups of
 * it; the extended info lists the backups.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseNodeDto extends InventoryNodeImpl {
    private String databaseName;
    private String version;
    private Long capacityKb;
    /**
     * Stored as passed and not copied, so changes to the caller's set show through here.
     */
    private Set<String> lids;
    /**
     * Both flags are primitives that default to false, but the constructor always sets them from
     * its arguments.
     */
    private boolean hasSavepoint;
    private boolean hasFullSavepoint;
    private OracleRmanExtendedNodeInfo extendedInfo;

    /**
     * Takes every field except extendedInfo. As the only constructor, it leaves no no-argument way
     * to build the node.
     */
    public OracleRmanDatabaseNodeDto(String databaseName, String version, Long capacityKb, Set<String> lids, boolean hasSavepoint, boolean hasFullSavepoint) {
        this.databaseName = databaseName;
        this.version = version;
        this.capacityKb = capacityKb;
        this.lids = lids;
        this.hasSavepoint = hasSavepoint;
        this.hasFullSavepoint = hasFullSavepoint;
    }
}
