/*
 * Wraps the backups of one database node. The array is held as set and is not copied, so an unset
 * value is null rather than an empty array.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The backups of a database, sent only when the tree asks for the details of the node.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanExtendedNodeInfo {
    private OracleRmanDatabaseSavepointNodeDto[] savepoints;
}
