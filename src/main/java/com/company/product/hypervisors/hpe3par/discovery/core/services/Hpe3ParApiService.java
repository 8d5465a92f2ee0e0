/*
 * Talks to a 3PAR array through the WSAPI accessor library. getApiAccessor hands out a cached
 * accessor for each set of connection details, and every other method takes that accessor and
 * performs one read or change on the array. The cache is a static map guarded by a static lock, so
 * all instances share it and accessor lookup and creation run one at a time. IOException and
 * APIException failures from the library become this module's exception types, with a few API
 * error codes mapped to specific exceptions.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInsufficientPermissionException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInvalidLoginException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParApiServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParVolumeNotFoundException;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.accessor.APIException;
import com.hp.hpsd.wsapi.accessor.RemoteRepresentation;
import com.hp.hpsd.wsapi.base.APIErrorCode;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class Hpe3ParApiService {

	/**
	 * Guards API_ACCESSORS and is held for the whole of getApiAccessor, including the validation
	 * probe and any new login.
	 */
	private static final Object LOCK = new Object();
	private static final String DEFAULT_SCHEME = "https";
	/**
	 * Accessors keyed by getAccessorCacheKey; an entry is removed only when the array reports its
	 * session key as invalid.
	 */
	private static final Map<String, APIAccessor> API_ACCESSORS = new HashMap<>();

	/**
	 * Reuses a cached accessor only after a getSystemInfo probe succeeds; the probe's result is
	 * discarded. If the probe fails with INV_SESS_KEY, the entry is dropped and a new accessor is
	 * created and cached. Any other failure is thrown as Hpe3ParServiceException and leaves the
	 * entry in the map.
	 */
	public APIAccessor getApiAccessor(Hpe3ParDiscoveryItem di) throws Hpe3ParServiceException {

		APIAccessor accessor = null;

		String cacheKey = getAccessorCacheKey(di);

		synchronized(LOCK) {
			if (API_ACCESSORS.containsKey(cacheKey)) {
				accessor = API_ACCESSORS.get(cacheKey);
				try {
					accessor.getSystemInfo();
				} catch (APIException e) {
					e.printStackTrace();
					if (!APIErrorCode.INV_SESS_KEY.integerValue().equals(e.getError().code)) {
						e.printStackTrace();
						throw new Hpe3ParServiceException(e);
					}

					API_ACCESSORS.remove(cacheKey);
					accessor = null;
				} catch (Exception e) {
					e.printStackTrace();
					throw new Hpe3ParServiceException(e);
				}
			}

			if (accessor != null) {
				return accessor;
			}
			// Creation failures are rewrapped here as Hpe3ParServiceException, including the login
			// and permission exceptions from createApiAccessor.
			try {
				accessor = createApiAccessor(di);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Hpe3ParServiceException(e);
			}
			API_ACCESSORS.put(getAccessorCacheKey(di), accessor);
			return accessor;
		}
	}

	/**
	 * Concatenates host, username, password and port with no separator. Joining the single-element
	 * array returns that string unchanged, so host "h", user "u", password "p" and port 8080 give
	 * "hup8080".
	 */
	private String getAccessorCacheKey(Hpe3ParDiscoveryItem di) {
		return StringUtils.join( new String[] {
					di.getHost()+di.getUsername()+di.getPassword()+di.getPort()
				} );
	}

	/**
	 * Opens a session over https. INV_USER_PASS becomes Hpe3ParInvalidLoginException and
	 * PERM_DENIED becomes Hpe3ParInsufficientPermissionException; any other failure becomes
	 * Hpe3ParServiceException.
	 */
	private APIAccessor createApiAccessor(Hpe3ParDiscoveryItem di)
					throws Hpe3ParServiceException,
						 	Hpe3ParInvalidLoginException,
						 	Hpe3ParInsufficientPermissionException {
		try {
			return new APIAccessor(DEFAULT_SCHEME, di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
		}
		catch (APIException e) {
			if (APIErrorCode.INV_USER_PASS.integerValue().equals(e.getError().code)) {
				throw new Hpe3ParInvalidLoginException();
			}
			if (APIErrorCode.PERM_DENIED.integerValue().equals(e.getError().code)) {
				throw new Hpe3ParInsufficientPermissionException();
			}
			throw new Hpe3ParServiceException(e);
		} catch (Exception e) {
			throw new Hpe3ParServiceException(e);
		}
	}

	public SystemInfo.Properties getSystemInfo(APIAccessor accessor) throws Hpe3ParServiceException {
		try {
			return accessor.getSystemInfo();
		} catch (IOException | APIException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
	}

	/**
	 * Like getHosts and getVirtualLuns, copies the query's members array into a new ArrayList, so
	 * the caller gets a modifiable list.
	 */
	public List<Volume.Properties> getVolumes(APIAccessor accessor) throws Hpe3ParServiceException {
		List<Volume.Properties>  volumes = new ArrayList<>();
		try {
			Volume.Properties[] vvs = accessor.getVolumes().members;
			volumes.addAll(Arrays.asList(vvs));
		} catch (IOException | APIException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
		return volumes;
	}

	public Volume.Properties getVolume(APIAccessor accessor, String volumeName) throws Hpe3ParServiceException {
		try {
			return accessor.getVolume(volumeName);
		} catch (IOException | APIException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
	}

	public List<Host.Properties> getHosts(APIAccessor accessor) throws Hpe3ParServiceException {
		List<Host.Properties>  hosts = new ArrayList<>();
		try {
			Host.Properties[] rawHosts = accessor.getHosts().members;
			hosts.addAll(Arrays.asList(rawHosts));
		} catch (IOException | APIException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
		return hosts;
	}

	public List<VLUN.Properties> getVirtualLuns(APIAccessor accessor) throws Hpe3ParServiceException {
		List<VLUN.Properties>  vLuns = new ArrayList<>();
		try {
			VLUN.Properties[] vluns = accessor.getVLUNs().members;
			vLuns.addAll(Arrays.asList(vluns));
		} catch (IOException | APIException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
		return vLuns;
	}

	/**
	 * Fetches every VLUN on the array, keeps those whose volume name equals volumeName, and groups
	 * their LUN numbers by host name. For VLUNs (vol1, hostA, 1), (vol1, hostA, 2) and (vol2,
	 * hostB, 3) with volumeName "vol1", the result is {hostA=[1, 2]}. No match gives an empty map.
	 */
	public Map<String, Set<Integer>> getExportedHosts(APIAccessor accessor, String volumeName) throws Hpe3ParServiceException {
		try {
			Map<String, Set<Integer>> exportedHosts = new HashMap<>();
			VLUN.Properties[] vLuns = accessor.getVLUNs().members;

			for (VLUN.Properties vLun : vLuns) {
				String vName = vLun.volumeName;
				String hostName = vLun.hostname;
				Integer lun = vLun.lun;

				if (volumeName.equals(vName)) {
					if (!exportedHosts.containsKey(hostName)) {
						exportedHosts.put(hostName, new HashSet<Integer>());
					}
					exportedHosts.get(hostName).add(lun);
				}
			}
			return exportedHosts;
		} catch (IOException | APIException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
	}

	/**
	 * Creates a writable snapshot of volumeName, then looks it up by snapshotName. Returns that
	 * name, or null if the lookup yields nothing or a different name. API errors use the library's
	 * error description as the message.
	 */
	public String createSnapshot(APIAccessor accessor, String volumeName, String snapshotName, String snapshotDescription) throws Hpe3ParApiServiceException {
		try {
			Volume.Snapshot snap = new Volume.Snapshot(volumeName);
			snap.parameters.comment = snapshotDescription;
			snap.parameters.readOnly = false;
			snap.parameters.name = snapshotName;
			accessor.create(snap, volumeName);
			Volume.Properties snapshot = accessor.getVolume(snapshotName);
			if (snapshot == null || !snapshotName.equals(snapshot.name)) {
				return null;
			}
			return snapshot.name;
		} catch (IOException e) {
			throw new Hpe3ParApiServiceException(e);
		} catch (APIException e) {
			throw new Hpe3ParApiServiceException(e.getError().desc, e);
		}
	}

	/**
	 * Deletes through a raw REST call on the WSAPI URL plus "volumes/<name>", using the current
	 * session key. NON_EXISTENT_VOL is raised as Hpe3ParVolumeNotFoundException, so callers can
	 * tell a missing snapshot from other failures.
	 */
	public void deleteSnapshot(APIAccessor accessor, String snapshotName) throws Hpe3ParApiServiceException, Hpe3ParVolumeNotFoundException {
		try {
			URL snapshotUrl = new URL(accessor.getUrlWsapi() + "volumes/" + snapshotName);
			new RemoteRepresentation().delete(snapshotUrl, accessor.getSessionKey());
		} catch (IOException e) {
			throw new Hpe3ParApiServiceException(e);
		} catch (APIException e) {
			if (APIErrorCode.NON_EXISTENT_VOL.integerValue().equals(e.getError().code)) {
				throw new Hpe3ParVolumeNotFoundException(e);
			}
			throw new Hpe3ParApiServiceException(e.getError().desc, e);
		}
	}


	/**
	 * Exports volumeName to hostName, then queries the URL returned by the create call. Returns
	 * the first VLUN found, or null if the query has no members.
	 */
	public VLUN.Properties createVirtualLun(APIAccessor accessor, String volumeName, String hostName) throws Hpe3ParServiceException {
		try {
			VLUN.Parameters vlun = new VLUN.Parameters(volumeName, 0);
			vlun.hostname = hostName;
			vlun.autoLun = true;
			URL url = accessor.create(vlun);
			VLUN.Query result = accessor.getVLUN(url);
			if (result == null || ArrayUtils.isEmpty(result.members)) {
				return null;
			}
			return result.members[0];
		} catch (APIException | IOException e) {
			e.printStackTrace();
			throw new Hpe3ParServiceException(e);
		}
	}

	public void removeVirtualLun(APIAccessor accessor, String volumeName, String hostName, int lun) throws Hpe3ParApiServiceException {
		try {
			// The URL identifies the export by volume, LUN and host, e.g. "vluns/snap1,5,hostA".
			// It is looked up before the delete is sent.
			URL vlunUrl = new URL(accessor.getUrlWsapi() + "vluns/" + volumeName + "," + lun + "," + hostName);
			VLUN.Query vlun = accessor.getVLUN(vlunUrl);
			if (vlun == null){
				//VirtualLun was already deleted
				return;
			}
			new RemoteRepresentation().delete(vlunUrl, accessor.getSessionKey());
		} catch (IOException e) {
			throw new Hpe3ParApiServiceException(e);
		} catch (APIException e) {
			throw new Hpe3ParApiServiceException(e.getError().desc, e);
		}
	}

}
