/*
 * The choices a SessionRecoveryRequest carries for items that already exist at the target.
 */
package com.company.product.api.plugin.features.itemrestore.data;

public enum OverwriteBehaviour {
    RENAME,
    SKIP,
    OVERWRITE
}
