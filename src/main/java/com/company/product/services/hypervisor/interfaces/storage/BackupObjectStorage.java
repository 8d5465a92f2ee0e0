/*
 * Marker interface that adds no members to those it inherits from Identifiable.
 */
package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;

public interface BackupObjectStorage extends Identifiable {
}
