/*
 * Fills the AWS hooks of the shared transporter selection. There are no virtual hosts, host
 * parents or proxy transporters, so the host methods return null or empty arrays. The location of
 * a source item is its region, reached through the reattached Ec2Instance or Ami. The fixed
 * transporter is the first one listed for that region.
 */
package com.company.product.hypervisors.aws.job.run.transporter;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AWS hooks for transporter selection. Instances and AMIs have no host: their region is the only
 * location, and a transporter deployed in that region is the one that can attach their volumes.
 */
@Service
public class AwsTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    /**
     * With no hosts, there are never host parents to return.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        return new Identifiable[0];
    }

    /**
     * No proxy transporter is resolved for any host.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) {
        return null;
    }

    /**
     * Source items other than an Ec2Instance or an Ami have no region and give an empty array.
     * Lookup failures become TransporterSelectionException.
     */
    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            Region region = getRegion(sourceObject);
            return region == null ? new Identifiable[0] : new Identifiable[]{region};
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) {
        // The target LU object is used as given, and a null one gives an empty array.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * The first transporter deployed in the region of the instance or AMI, or null when the region
     * has none.
     */
    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        Region region = getRegion(sourceItem);
        if (region == null) {
            return null;
        }
        // Example: a region that lists two transporters gives the first one; an empty list gives
        // null, and so does an item of any other type.
        List<TransporterHost> transporters = awsTransporterHostService.getTransportersByRegion(region);
        return transporters.isEmpty() ? null : transporters.get(0);
    }

    /**
     * Reattaches the item before reading its region; any other type returns null.
     */
    private Region getRegion(Identifiable item) {
        if (item instanceof Ec2Instance) {
            return gr.reattach((Ec2Instance) item).getRegion();
        }
        if (item instanceof Ami) {
            return gr.reattach((Ami) item).getRegion();
        }
        return null;
    }
}
