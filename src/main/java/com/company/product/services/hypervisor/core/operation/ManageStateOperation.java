/*
 * Writes a discovery item's state info, either attaching an alert or setting the progress. Each
 * method runs in a new transaction, so its change commits or rolls back independently of the
 * caller's transaction. Failures are wrapped in HypervisorDiscoveryServiceException.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ManageStateOperation extends AbstractDiscoveryOperation {

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void attachAlert(DiscoveryItem discoveryItem, Alert alert)
            throws HypervisorDiscoveryServiceException {
        try {
            discoveryItem = gr.reattach(discoveryItem);

            DiscoveryItemStateInfo stateInfo = discoveryItem.getStateInfo();
            // An existing alert is updated in place. Only its title, description and error code
            // are copied from the given alert.
            if (stateInfo.getAlert() == null) {
                stateInfo.setAlert(alert);
            } else {
                stateInfo.getAlert()
                    .setTitle(alert.getTitle())
                    .setDescription(alert.getDescription())
                    .setErrorCode(alert.getErrorCode());
            }
            // The state info is flushed right away, so the alert is written before the new
            // transaction commits.
            gr.saveAndFlush(stateInfo);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setProgress(DiscoveryItem discoveryItem, Integer progress)
            throws HypervisorDiscoveryServiceException {
        try {
            discoveryItem = gr.reattach(discoveryItem);

            // Any Integer, including null, is stored without a range check.
            discoveryItem.getStateInfo().setProgress(progress);
            gr.save(discoveryItem.getStateInfo());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
