/*
 * Fills in the base transporter selection for physical machines. Every host, proxy and LU lookup
 * answers with null or an empty array. That leaves getFixedTransporterForSourceItem, which asks
 * PhysicalTransporterHostService for the transporter on the machine, as the only source of a
 * transporter. How the base class combines these answers is decided there.
 */
package com.company.product.hypervisors.physical.job.run.action.transporter;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A physical machine is read by the transporter installed on it, so that transporter is the fixed source
 * transporter; machines run on no host, so there are no host, proxy or LU lookups.
 */
@Service
public class PhysicalTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        // A new empty array rather than null, so the result can always be iterated.
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) {
        // Null means there is no proxy transporter for any host.
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) {
        // No source host exists for a machine; the target host below is null for the same reason.
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) {
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        // Any other kind of source item gets null, meaning no fixed transporter. Exceptions from
        // the host service pass through, as the throws clause allows.
        if (sourceItem instanceof PhysicalMachine) {
            return physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) sourceItem);
        }
        return null;
    }
}
