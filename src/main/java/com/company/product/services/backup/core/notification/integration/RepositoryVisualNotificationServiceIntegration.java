/*
 * Supplies the repository error count to the visual notification framework, shown only to holders
 * of the configuration-repositories permission; the count comes from
 * RepositoryNotificationDao.countFailed, wrapped in a state response.
 */
package com.company.product.services.backup.core.notification.integration;

import com.company.product.services.backup.core.notification.RepositoryNotificationDao;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RepositoryVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {
	
	@Autowired
	private RepositoryNotificationDao repositoryNotificationDao;
	
	@Override
	public String getPermissionAttribute() {
		return "PERMISSION_SHOW_CONFIGURATION_REPOSITORIES";
	}
	
	@Override
	public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
		// Any throwable from building the response is rethrown as
		// VisualNotificationServiceException, the only checked type this method declares.
		try {
			return new VisualNotificationStateResponse().setErrorCount(repositoryNotificationDao.countFailed());
		} catch (Throwable t) {
			throw new VisualNotificationServiceException(t);
		}
	}
}
