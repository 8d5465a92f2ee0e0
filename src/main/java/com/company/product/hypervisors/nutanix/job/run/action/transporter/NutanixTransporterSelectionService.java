/*
 * Gives AbstractTransporterSelectionService the Nutanix answers it needs when choosing a
 * transporter. A source machine is mapped to a host through the inherited getHost, and a target is
 * accepted only when it is a cluster. No parent chain or proxy transporter is offered, so
 * selection works from these direct objects alone.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Nutanix hooks for transporter selection: the cluster of a machine serves as its host, and as the only source
 * object; a target resolves when it is itself a cluster.
 */
@Service
public class NutanixTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        // No parents for any host: the base class always gets an empty array.
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) {
        // No proxy transporter is resolved for any host.
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) {
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) {
        return targetLuObject instanceof NutanixCluster ? (NutanixCluster) targetLuObject : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            // Any failure inside getHost is wrapped as a TransporterSelectionException. A source
            // that is not a machine yields an empty array.
            return sourceObject instanceof VirtualMachine ? new Identifiable[]{getHost((VirtualMachine) sourceObject)} : new Identifiable[0];
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) {
        // A null target gives an empty array rather than an array holding null.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }
}
