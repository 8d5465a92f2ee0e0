/*
 * Joins Identifiable and Storage into one type without declaring any members of its own.
 */
package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;

public interface StorageType extends Identifiable, Storage {
}
