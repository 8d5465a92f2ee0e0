/*
 * Contract for removing datastore mappings, given a list of datastore ids.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import java.util.List;

public interface DatastoreMappingRemoveOperation {
    void removeByDatastoreIds(List<Long> removeDatastoreIds);
}
