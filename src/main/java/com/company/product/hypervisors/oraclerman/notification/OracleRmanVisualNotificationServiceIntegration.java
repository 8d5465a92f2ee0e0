/*
 * Supplies the Oracle RMAN error count to the visual notification service. It does this by placing
 * the DAO's countFailed result in a VisualNotificationStateResponse.
 */
package com.company.product.hypervisors.oraclerman.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OracleRmanVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private OracleRmanNotificationDao oracleRmanNotificationDao;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            // countFailed already turns its own failures into 0. Failures caught here come from
            // building the response or from the DAO call itself.
            return new VisualNotificationStateResponse().setErrorCount(oracleRmanNotificationDao.countFailed());
        } catch (Throwable t) {
            // The original cause is not attached to the thrown exception.
            throw new VisualNotificationServiceException();
        }
    }
}
