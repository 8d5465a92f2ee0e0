/*
 * Supplies the vCloud answers the base selection service asks for: a machine's source host, the
 * target host, the objects to look up on each side and a host's parents. Source lookups go from a
 * VirtualMachine to its host through the inherited getHost. Only a Host can be a target. An object
 * of the wrong kind yields null or an empty array, not an error.
 */
package com.company.product.hypervisors.vcloud.job.run.action.transporter;

import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * vCloud hooks for transporter selection. A machine is read through the ESXi host it runs on, which is the only source
 * object; a host belongs to its vCenter.
 */
@Service
public class VcloudTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        try {
            // The host is reattached to read its vCenter and reattached again to build the array;
            // a non-Host, or a host with no vCenter, gives an empty array.
            return host instanceof Host && gr.reattach((Host) host).getVirtualCenter() != null
                    ? new Identifiable[]{gr.reattach((Host) host).getVirtualCenter()} : new Identifiable[0];
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * vCloud hosts are reached without a proxy transporter.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // Unlike getSourceLuObjects, this lets exceptions from getHost through without wrapping
        // them.
        return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof Host ? (Host) targetLuObject : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            VirtualHost host = sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
            // An empty array, not null, when the object is not a machine or its host is null.
            return host == null ? new Identifiable[0] : new Identifiable[]{host};
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        // A null target gives an empty array; any other object is returned as its own single
        // entry.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }
}
