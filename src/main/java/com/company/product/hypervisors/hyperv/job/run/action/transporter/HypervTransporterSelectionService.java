/*
 * Provides the Hyper-V answers to the hooks of AbstractTransporterSelectionService. A source VM is
 * resolved to its host, which serves both as the source host and as the only source LU object. A
 * target counts as a host only when it is a HypervHost. No host parents or proxy transporter are
 * reported. The fixed transporter on a Hyper-V host is looked up through
 * HypervTransporterHostService. Errors from the lookups inside try blocks are rethrown wrapped in
 * TransporterSelectionException.
 */
package com.company.product.hypervisors.hyperv.job.run.action.transporter;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervTransporterSelectionService extends AbstractTransporterSelectionService {
    @Autowired
    protected HypervTransporterHostService hypervTransporterHostService;

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        // An empty array reports that a host has no parent objects.
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        // Returning null means no proxy transporter is offered for any host.
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Any source that is not a VirtualMachine, including null, yields null rather than an
        // exception.
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            VirtualHost host = null;

            // Only a HypervHost is accepted as the target host, so any other type leaves the
            // result null.
            if (targetLuObject instanceof HypervHost) {
                host = (HypervHost) targetLuObject;
            }

            return host;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            if (sourceObject instanceof VirtualMachine) {
                // Example: a VM running on host H yields the one-element array [H].
                VirtualHost hypervHost = getHost((VirtualMachine) sourceObject);

                return new Identifiable[]{hypervHost};
            } else {
                return new Identifiable[0];
            }
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            // The @N parameter may be null, which gives an empty array; otherwise the target
            // itself is the single LU object.
            return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        // A host of another type has no fixed transporter here, and lookup exceptions propagate
        // unwrapped.
        if (virtualHost instanceof HypervHost) {
            return hypervTransporterHostService.getTransporterOnHypervHost((HypervHost) virtualHost);
        }

        return null;
    }
}
