/*
 * Exposes the physical error count to the visual notification service: getNotificationState asks
 * the DAO for the number of discovery items with unseen error alarms and wraps that number in a
 * response.
 */
package com.company.product.hypervisors.physical.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private PhysicalNotificationDao physicalNotificationDao;

    @Override
    public VisualNotificationStateResponse getNotificationState()
            throws VisualNotificationServiceException {

        try {
            return new VisualNotificationStateResponse()
                    .setErrorCount(physicalNotificationDao.countFailed());
        } catch (Throwable err) {
            // Any Throwable becomes a VisualNotificationServiceException with no message or cause
            // attached.
            throw new VisualNotificationServiceException();
        }
    }

}
