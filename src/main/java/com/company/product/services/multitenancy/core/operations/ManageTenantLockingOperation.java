/*
 * Takes, renews, releases and checks an exclusive edit lock on a tenant through the lock service.
 * lockTenantForEditing returns the lock's uuid, and refreshExclusiveLock, dropLock and isLocked
 * take that uuid back. Each method wraps any Throwable in a MultitenancyServiceException, and lock
 * and refresh both use a timeout of 15000L in production mode and 5000L otherwise.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.version.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageTenantLockingOperation extends AbstractTenantOperation {

	@Autowired
	protected LockService lockService;

	/**
	 * The same owner constant is passed to both lock and refresh, so the refreshed lock names the
	 * owner the original lock was taken with.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Multitenancy service");

	public String lockTenantForEditing(Tenant tenant) throws MultitenancyServiceException {
		try {
			LockResult lock = lockService.lock(VersionService.isProductionMode()
					? LockRequest.exclusive(tenant, DEFAULT_LOCK_OWNER, 15000L, true,
							LockingConstants.LOCK_REASON.EDIT)
					: LockRequest.exclusive(tenant, DEFAULT_LOCK_OWNER, 5000L, true,
							LockingConstants.LOCK_REASON.EDIT));
			// A denied lock reports the blocking activity in its message. This exception is caught
			// by the catch below and wrapped again in a new MultitenancyServiceException.
			if (lock.notGranted()) {
				throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cant.lock", LockUtils.getBlockingActivity(lock, gr)));
			}
			return lock.getUuid();
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	public String refreshExclusiveLock(String uuid, Long id) throws MultitenancyServiceException {
		try {
			// The lock is named by its uuid plus the tenant resource type and id. The timeout
			// choice repeats the one in lockTenantForEditing, so the two should change together.
			LockResult result = lockService.refresh(uuid, ResourceConstants.TYPE.TENANT, id,
					LockService.LOCK_TYPE.EXCLUSIVE, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT,
					VersionService.isProductionMode() ? 15000L : 5000L, null);
			// A null result counts as a failed refresh, the same as a denied one.
			if (result == null || !result.granted()) {
				throw new MultitenancyServiceException(Lang.get("services.mt.tenant.cant.refresh.lock"));
			} else {
				return result.getUuid();
			}
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	public void dropLock(String uuid) throws MultitenancyServiceException {
		try {
			lockService.unlock(uuid);
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

	public boolean isLocked(String uuid, Long tenantId) throws MultitenancyServiceException {
		try {
			return lockService.isLocked(uuid, ResourceConstants.TYPE.TENANT, tenantId);
		} catch (Throwable t) {
			throw new MultitenancyServiceException(t);
		}
	}

}
