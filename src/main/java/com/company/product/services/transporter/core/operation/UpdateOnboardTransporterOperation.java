/*
 * Checks the local transporter's version state. When it is outdated, runs a synchronous discovery
 * that must upgrade it, then reads the local transporter again to see whether the upgrade took
 * effect. Only a completed upgrade publishes OnboardTransporterUpdatedEvent; a transporter that
 * was already current returns true with no event. Failures are reported through the alerter and
 * turned into false, so the caller sees an error the same way as a case not decided yet.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.event.OnboardTransporterUpdatedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Component;

/**
 * Brings the onboard transporter up to the version of the management server, for instance after
 * the server was updated. Returns false while there is nothing to decide yet: no onboard
 * transporter, or one not discovered so far, or an upgrade that did not make it current.
 */
@Component
public class UpdateOnboardTransporterOperation extends AbstractTransporterOperation {

    public boolean run() {
        try {
            TransporterHost local = transporterHostService.getLocal();
            // isOutdated is consulted only after the runtime info passes the validity check.
            if (local == null || !transporterHostService.isValidRuntimeInfo(local.getRuntimeInfo())) {
                return false;
            }
            if (!local.isOutdated()) {
                return true;
            }
            alerter.l7info("services.transporter.onboard.update.start", local.getName(), local.getRuntimeInfo().getVersion());
            DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(local)
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            request.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            transporterService.discover(request);

            // The host is read again so that the outdated check sees what discovery left stored,
            // not the instance read before the upgrade.
            local = transporterHostService.getLocal();
            if (local == null || local.isOutdated()) {
                return false;
            }
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new OnboardTransporterUpdatedEvent());
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }
}
