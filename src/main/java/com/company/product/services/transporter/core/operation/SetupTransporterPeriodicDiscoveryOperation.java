/*
 * Schedules periodic discovery of all transporters through the inherited periodic-update support,
 * using a localized task name and the discovery frequency setting key. Each scheduled run builds a
 * synchronous discover-all request and hands it to the transporter service.
 */
package com.company.product.services.transporter.core.operation;

import static com.company.product.services.i18n.Lang.get;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetupTransporterPeriodicDiscoveryOperation extends AbstractPeriodicUpdateService {

    @Autowired
    private         TransporterService              transporterService;

    public void run() {
        setupPeriodicUpdates(get("services.transporter.task.periodic.updates"), "system.transporter.discovery.frequency");
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // The request runs synchronously and ignores locks, so a scheduled pass is not held back
        // by hosts that are locked.
        DiscoverAllTransporterRequest request = DiscoverAllTransporterRequest.buildSyncIgnoreLocks();
        // Marks the request as started by the scheduler rather than by a user.
        request.setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
        transporterService.discoverAll(request);
    }

    @Override
    protected String getActionName() {
        return get("autoupdate.scheduled.transporters.auto.refresh.action.name");
    }
}
