/*
 * The choices a SessionRecoveryRequest carries for where its items are recovered.
 */
package com.company.product.api.plugin.features.itemrestore.data;

public enum RecoveryType {
    ORIGINAL,
    CUSTOM,
    EXPORT
}
