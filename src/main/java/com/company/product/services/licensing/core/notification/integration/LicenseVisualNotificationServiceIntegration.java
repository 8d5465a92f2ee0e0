/*
 * Exposes the licensing DAO's result through the visual notification integration contract,
 * reporting it as the error count. Any throwable from the DAO is wrapped in the notification
 * service's checked exception.
 */
package com.company.product.services.licensing.core.notification.integration;

import com.company.product.services.licensing.core.notification.LicenseNotificationDao;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

	@Autowired
	private LicenseNotificationDao licenseNotificationDao;

	@Override
	public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
		try {
			// The DAO returns only 0 or 1, so the error count reported here never exceeds 1.
			return new VisualNotificationStateResponse().setErrorCount(licenseNotificationDao.countFailed());
		} catch (Throwable t) {
			throw new VisualNotificationServiceException(t);
		}
	}

}
