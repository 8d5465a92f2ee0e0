/*
 * Holds at most one ServiceInstance for a collector and releases it when the state is closed.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation.state;

import com.company.product.services.monitoring.metric.core.operation.state.MonitoringCollectorState;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * The session a VMware discovery item's monitoring keeps open between two collections.
 */
public class VmwareCollectorState implements MonitoringCollectorState {

    private ServiceInstance serviceInstance;

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    /**
     * Replaces the held instance without closing an earlier one.
     */
    public VmwareCollectorState setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
        return this;
    }

    /**
     * Ends the session; the state can take a new one afterwards.
     */
    @Override
    public void close() {
        // The field is cleared in finally, so the state drops the instance even when closing
        // throws, and a second close does nothing.
        if (serviceInstance != null) {
            try {
                serviceInstance.close();
            } finally {
                serviceInstance = null;
            }
        }
    }
}
