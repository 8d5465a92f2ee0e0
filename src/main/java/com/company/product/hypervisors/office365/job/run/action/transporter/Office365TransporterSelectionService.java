package com.company.product.hypervisors.office365.job.run.action.transporter;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Office 365 items live in the cloud, so no transporter is near them: the transporter of the
 * target repository reads the tenant and writes the backup, and serves as source and target.
 */
@Service
public class Office365TransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job, request.getSiteRecoveryAction(), request.getJobType(),
                    request.getHvType(), request.getActivity(), sourceObject);
            if (detectResponse.isFailed() || detectResponse.gettTransporterHost() == null) {
                return SelectAndLockTransportersResponse.fail(false);
            }
            TransporterHost target = detectResponse.gettTransporterHost();
            TransporterHost source = detectResponse.getsTransporterHost() != null ? detectResponse.getsTransporterHost() : target;
            return assignTransporterLoad(job, gr.reattach(request.getOptions()), sourceObject, request.getStopListener(),
                    request.getTransporterLoadResult(), request.isLockSourceTransporter(), request.isLockTargetTransporter(),
                    request.getDiskCount(), source, target);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) {
        return new Identifiable[0];
    }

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

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) {
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) {
        return new Identifiable[0];
    }
}
