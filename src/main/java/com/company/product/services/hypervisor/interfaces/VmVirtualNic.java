/*
 * A VM network card with its MAC, NIC identifier and network.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

public interface VmVirtualNic extends Identifiable, Hierarchical{
    String getMac();
    String getNicIdentifier();
    Net getNetwork();
}
