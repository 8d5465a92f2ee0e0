/*
 * Selects and locks source and target transporters for NAS backup jobs. selectAndLockTransporters
 * runs the inherited fixed-transporter detection for the request's job and source object. It moves
 * on to the inherited assignTransporterLoad only when a fixed target transporter comes back. The
 * fixed transporter for a source item comes from NasFileShareService when the item is a
 * NasFileShare. The host, proxy and logical-unit hooks return empty arrays or null for any input.
 * Any error, including an unsupported job type, is reported through the alerter and becomes a
 * failed response instead of being thrown.
 */
package com.company.product.hypervisors.nas.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NasTransporterSelectionService extends AbstractTransporterSelectionService {
    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {

        try {
            // The request's source object, job and options go through gr.reattach, and from here
            // on the returned instances are used instead of the request's own objects.
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();
            // Only BACKUP is accepted. Any other type throws here, and the catch below turns that
            // into a fail(false) response.
            if (jobType != Job.TYPE.BACKUP) {
                throw new FeatureNotSupportedException("Unsupported job type " + jobType);
            }

            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job, request.getSiteRecoveryAction(), jobType, hvType, activity, sourceObject);
            // A failed detection ends selection at once, without trying any other way to pick
            // transporters.
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            // Selection needs a fixed target transporter. If detection reports the transporter as
            // not fixed, or returns no target host, selection fails; this service has no other
            // selection path.
            if (!detectResponse.istTransporterFixed() || detectResponse.gettTransporterHost() == null) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            // Only the target host was checked for null above; the source host is passed on
            // exactly as detection returned it.
            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
            // The request's stop listener, load result, lock flags and disk count go to the
            // inherited load assignment together with both detected hosts. Its response is
            // returned unchanged.
            return assignTransporterLoad(job, options, sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                    request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            // Catching Throwable means even Errors are logged, and the caller always receives a
            // response object.
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    /**
     * For NAS these lookups always report no parents, no proxy transporter, no source or target
     * host and no logical-unit objects, whatever the argument.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        // A NasFileShare gets its transporter from the file share service. Any other kind of item,
        // including null, gets no fixed transporter.
        if (sourceItem instanceof NasFileShare) {
            return nasFileShareService.getTransporter((NasFileShare) sourceItem);
        }
        return null;
    }

}
