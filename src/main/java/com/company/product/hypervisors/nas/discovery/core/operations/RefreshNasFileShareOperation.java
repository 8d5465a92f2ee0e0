/*
 * Works in three steps: a read block loads the share's item and transporter, the transporter is
 * asked outside any block to collect the share's info, and a write block stores the result. Any
 * failure before the answer counts as INACCESSIBLE rather than an error; only a failing write
 * reaches the caller. No lock is taken, and the item's own state is left alone.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks that the transporter of a file share can still mount it, and stores the outcome as the condition of the
 * share.
 */
@Component("NasRefreshNasFileShareOperation")
public class RefreshNasFileShareOperation extends AbstractDiscoveryOperation {

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    public void run(RefreshNasFileShareRequest request) throws NasDiscoveryServiceException {
        try {
            NasFileShare fileShare = request.getNasFileShare();
            Hierarchical.CONDITION condition;
            try {
                NasDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        NasDiscoveryItem local = gr.reattach(fileShare).getDiscoveryItem();
                        // The host is touched inside the read so it is loaded before the closure
                        // returns and can be used afterwards.
                        local.getTransporterHost();
                        return (T) local;
                    }
                });
                CollectNasInfoResponse response = transporterDiscoveryService.collectNasInfo(PluginDtoHelperService.toPluginType(di.getTransporterHost(), di));
                // A completed call that reports failure ends as INACCESSIBLE, and so does a thrown
                // exception.
                condition = response.isSuccess() ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE;
            } catch (Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }
            // The condition is copied to an effectively final local because the lambda cannot
            // capture the reassigned variable.
            Hierarchical.CONDITION finalCondition = condition;
            gr.write(() -> {
                // The share is reattached in the write block, and only its update time and
                // condition change.
                NasFileShare local = gr.reattach(fileShare);
                local.setUpdated(DatetimeUtils.getCurrentDatetime());
                local.setCondition(finalCondition);
            });
        } catch (Throwable t) {
            throw new NasDiscoveryServiceException(t);
        }
    }
}
