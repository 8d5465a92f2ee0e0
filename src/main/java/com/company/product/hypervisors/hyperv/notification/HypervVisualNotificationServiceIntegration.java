/*
 * Reports Hyper-V notification state by asking the notification DAO how many discovery items have
 * unread error alarms and placing that number as the error count of a new response. Any Throwable
 * from that call, checked or not, is rethrown as a VisualNotificationServiceException.
 */
package com.company.product.hypervisors.hyperv.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration
{
    @Autowired
    private HypervNotificationDao hypervNotificationDao;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException
    {
        try
        {
            return new VisualNotificationStateResponse().setErrorCount(hypervNotificationDao.countFailed());
        }
        catch (Throwable t)
        {
            throw new VisualNotificationServiceException();
        }
    }
}
