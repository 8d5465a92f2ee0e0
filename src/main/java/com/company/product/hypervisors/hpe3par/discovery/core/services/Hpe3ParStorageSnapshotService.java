/*
 * Creates and removes snapshots of 3PAR volumes for a discovery item. It gets a cached accessor
 * from Hpe3ParApiService and delegates each array call to that service. Failures are reported
 * through the discovery alerter, and removal first unexports the snapshot from every host before
 * deleting it.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParApiServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParVolumeNotFoundException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.hp.hpsd.wsapi.accessor.APIAccessor;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service used to create and remove storage snapshots of Hpe3Par volumes.
 *
 */
@Service
public class Hpe3ParStorageSnapshotService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private Hpe3ParApiService hpe3ParApiService;

 	/**
 	 * Accessor failures are thrown before the try and are not alerted. An API failure is alerted,
 	 * then rethrown as Hpe3ParServiceException carrying its message. A null result from the API
 	 * service is returned as is.
 	 */
 	public String createSnapshot(final Hpe3ParDiscoveryItem di, final String volumeName,
								 final String snapshotName, final String snapshotDescription) throws Hpe3ParServiceException {
		APIAccessor accessor = getApiAccessor(di);
		try {
			String snapshot = hpe3ParApiService.createSnapshot(accessor, volumeName, snapshotName, snapshotDescription);
			return snapshot;
		} catch (Hpe3ParApiServiceException e) {
			alerter.error(e);
			throw new Hpe3ParServiceException(e.getMessage());
		}
	}

	/**
	 * Each exported LUN is removed on its own; a failure is logged and the loop continues, so the
	 * delete is still attempted. A snapshot the array reports as missing is logged as an error and
	 * the method returns normally. Other API errors are rethrown.
	 */
	public void removeSnapshot(final Hpe3ParDiscoveryItem di, final String snapshotName) throws Hpe3ParServiceException {

		APIAccessor accessor = getApiAccessor(di);
		try {
			Map<String, Set<Integer>> exportedVirtualLunMap = hpe3ParApiService.getExportedHosts(accessor, snapshotName);

			for (Map.Entry<String, Set<Integer>> entry : exportedVirtualLunMap.entrySet()) {
				String exportedHost = entry.getKey();
				Set<Integer> exportedLuns = entry.getValue();
				for (Integer exportedLun : exportedLuns) {
					//Remove any existent VirtualLUN
					//If there is an error, it's not a problem
					try {
						hpe3ParApiService.removeVirtualLun(accessor, snapshotName, exportedHost, exportedLun);
					} catch (Throwable t) {
						alerter.l7error(Options.prefixedBy(di),
							"hpe3par.services.discovery.virtual.lun.remove.failed", snapshotName, exportedHost, exportedLun);
					}
				}
			}
			hpe3ParApiService.deleteSnapshot(accessor, snapshotName);

		} catch (Hpe3ParVolumeNotFoundException e) {
			alerter.l7error(Options.prefixedBy(di), "hpe3par.services.discovery.storage.not.found", snapshotName);
		} catch (Hpe3ParApiServiceException e) {
			throw new Hpe3ParServiceException(e);
		}
	}

	/**
	 * Package-private; both public methods get their accessor through this one method.
	 */
	APIAccessor getApiAccessor(Hpe3ParDiscoveryItem di) throws Hpe3ParServiceException {
		return hpe3ParApiService.getApiAccessor(di);
	}
}
