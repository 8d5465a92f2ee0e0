/*
 * Marker for a cluster that is identifiable, hierarchical and has a UUID.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

public interface VirtualCluster extends Identifiable, Hierarchical, IdentifiableUuid{

}
