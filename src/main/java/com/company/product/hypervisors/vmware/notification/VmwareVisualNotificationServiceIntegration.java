/*
 * Supplies the VMware error count for the visual notification state, taken from the DAO's count of
 * discovery items with unseen error alarms.
 */
package com.company.product.hypervisors.vmware.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareVisualNotificationServiceIntegration
        implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private VmwareNotificationDao vmwareNotificationDao;


    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            /*
             * Fetch items
             */
            return new VisualNotificationStateResponse()
                    .setErrorCount(vmwareNotificationDao.countFailed());
        } catch (Throwable t) {
            // Query failures come back from the DAO as 0 rather than reaching this catch, and the
            // exception thrown here carries no cause.
            throw new VisualNotificationServiceException();
        }
    }
}
