/*
 * Supplies the visual notification service with the number of open monitoring error alarms, taken
 * from the notification DAO, and reports itself as not related to configuration.
 */
package com.company.product.services.monitoring.notification.core;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {
	@Autowired
	private MonitoringNotificationDao monitoringNotificationDao;

	@Override
	public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
		// The DAO already maps its own failures to 0, so this catch only wraps failures outside
		// the query, such as building the response, into the service's exception.
		try {
			return new VisualNotificationStateResponse()
					.setErrorCount(monitoringNotificationDao.countFailed());
		} catch (Throwable t) {
			throw new VisualNotificationServiceException(t);
		}
	}

	@Override
	public boolean isRelatedToConfiguration() {
		return false;
	}
}
