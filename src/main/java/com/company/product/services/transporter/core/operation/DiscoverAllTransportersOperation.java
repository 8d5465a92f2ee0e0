/*
 * Takes the host list from gr.getAllSortedByName and discovers each host in turn by calling
 * DiscoverTransporterOperation.discover synchronously, in list order. Each per-host request
 * carries the batch's key, certificate and inject flags plus the fields copied from the batch
 * request. A failing host is reported through alerter and the loop moves on. Only failures outside
 * the loop, such as loading the list, surface as TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Discovers every transporter in turn, or only those left in an intermediate state: still
 * updating, or created and never discovered. One transporter failing does not stop the others.
 */
@Component
public class DiscoverAllTransportersOperation extends AbstractTransporterOperation {

    @Autowired
    private DiscoverTransporterOperation discoverTransporterOperation;

    public void run(DiscoverAllTransporterRequest request) throws TransporterServiceException {
        try {
            List<TransporterHost> transporters = gr.getAllSortedByName(TransporterHost.class);
            for (TransporterHost th : transporters) {
                // With the filter flag off, every host is discovered regardless of its state.
                if (request.isDiscoverOnlyInIntermediateStatuses() && !isInIntermediateStatus(th)) {
                    continue;
                }
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(th)
                        .setUseKeyForTransporter(request.isUseKeyForTransporter())
                        .setAcceptAllCertificateForTransporter(request.isAcceptAllCertificateForTransporter())
                        .setInjectKeyIfNotExist(request.isInjectKeyIfNotExist());
                ((AbstractRequest) request).copyTo(discoverRequest);
                try {
                    discoverTransporterOperation.discover(discoverRequest);
                } catch (Throwable t) {
                    // Logging here keeps one host's failure from stopping discovery of the hosts
                    // after it.
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    private static boolean isInIntermediateStatus(TransporterHost th) {
        StateInfo stateInfo = th.getStateInfo();
        // A host qualifies if its status is one of the intermediate states, or if its change
        // status still has a create pending. ManageTransporterOperation.create leaves every new
        // record with CREATE_PENDING, so that record qualifies. The host's StateInfo is expected
        // to be non-null.
        return StateInfo.STATUS.getIntermediateStates().contains(stateInfo.getStatus()) || stateInfo.getChangeStatus().createIsPending();
    }
}
