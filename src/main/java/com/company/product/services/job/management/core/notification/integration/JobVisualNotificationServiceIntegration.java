/*
 * Exposes the job module to the visual notification framework. It reports the failed-job count
 * from JobNotificationDao as the error count in a notification state response.
 */
package com.company.product.services.job.management.core.notification.integration;

import com.company.product.services.job.management.core.notification.JobNotificationDao;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private JobNotificationDao jobNotificationDao;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            return new VisualNotificationStateResponse()
                    .setErrorCount(jobNotificationDao.countFailed());
        } catch (Throwable t) {
            throw new VisualNotificationServiceException(t);
        }
    }

    @Override
    public boolean isRelatedToConfiguration() {
        return false;
    }
}
