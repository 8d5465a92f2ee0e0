package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * What a Hyper-V host hangs under: its failover cluster, or the discovery item of a single host.
 */
public interface HypervContainer extends Identifiable, Hierarchical {
}
