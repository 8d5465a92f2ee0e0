/*
 * Compares the local transporter's stored host with this machine's current network addresses. On a
 * mismatch it logs the change, saves the machine's current address and runs a synchronous system
 * discovery on the saved record. The checks stop at the first match, in this order: no local host,
 * monitoring not enabled, host still among the addresses, or host is localhost. Every failure,
 * discovery's included, reaches the caller wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.NetUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Keeps the address of the local transporter on one of this machine's addresses, for a local
 * transporter that monitors address changes. When the stored address is no longer the machine's,
 * the current address is stored and the transporter discovered again. Returns true when the stored
 * address is current, false when there is no local transporter to check.
 */
@Component
public class UpdateLocalTransporterAddressOperation extends AbstractTransporterOperation {

    public boolean run() throws TransporterServiceException {
        try {
            TransporterHost local = transporterHostService.getLocal();
            if (local == null) {
                return false;
            }
            // A null monitoring flag counts as off, so the stored host is left as it is and the
            // check still reports success.
            if (!Boolean.TRUE.equals(local.getMonitorAddressChanges())) {
                return true;
            }
            List<String> addresses = NetUtils.getCurrentEnvironmentNetworkIps(true, true, false);
            // The list is matched by exact string. Only localhost, in any letter case, is accepted
            // without being in the list.
            if (addresses.contains(local.getHost()) || "localhost".equalsIgnoreCase(local.getHost())) {
                return true;
            }
            String address = NetUtils.getLocalIp().getIp();
            alerter.l7info(Options.prefixedBy(local), "services.transporter.local.address.changed", local.getHost(), address);
            // From here on the code works on the instance that saveAndFlush returns, so the
            // discovery request carries the saved record and not the one read at the start.
            local = gr.reattach(local);
            local.setHostNoRollback(address);
            local = gr.saveAndFlush(local);

            DiscoverTransporterRequest request = new DiscoverTransporterRequest().setTransporterHost(local);
            // The request is synchronous, so run returns only after discovery finishes, and
            // discovery failures reach the catch below.
            request.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            transporterService.discover(request);
            return true;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
