/*
 * Reports the Office 365 visual notification state, with the number of discovery items that have
 * unseen error alarms as the error count. Any throwable is turned into a
 * VisualNotificationServiceException without its cause.
 */
package com.company.product.hypervisors.office365.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Office365VisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

	@Autowired
	private Office365NotificationDao office365NotificationDao;

	@Override
	public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
		try {
			// Only the error count is set on the response.
			return new VisualNotificationStateResponse()
					.setErrorCount(office365NotificationDao.countFailed());
		} catch (Throwable t) {
			throw new VisualNotificationServiceException();
		}
	}
}
