/*
 * Keeps the stored storage profiles of virtual datacenters in step with vCloud's records and
 * answers lookups on them. store finds the datacenter and the profile by uuids taken from the
 * record's links, converts the MB figures to bytes and saves. It also registers the profile in the
 * discovery context for later steps. The other methods read or remove profiles through the same
 * resolver; every failure is wrapped in StorageProfileServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.StorageProfileServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the storage profiles of the virtual datacenters.
 */
@Service("VcloudStorageProfileService")
public class StorageProfileService {

	/**
	 * Bytes per MB; capacity and free space are stored in bytes.
	 */
	private static final long MB = 1024L * 1024L;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	/**
	 * Creates or updates a storage profile from its record; the record gives its limit and use in MB. A limit of 0
	 * means unlimited, so capacity and free space then stay unknown (0). Returns null when the datacenter is not
	 * stored.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VdcStorageProfile store(VdcRecord rec, DiscoveryContext context) throws StorageProfileServiceException {
		try {
			// The datacenter is matched by its uuid within this discovery item, so equal uuids
			// under another item are not mixed in.
			VirtualDatacenter vdc = gr.getSingleByAttribute(VirtualDatacenter.class, null,
					"uuid", VcloudUtils.getUuidFromDetailLink(rec.getVdcHref()), "discoveryItem", context.getVcloudDiscoveryItem());
			if (vdc == null) {
				return null;
			}
			String uuid = VcloudUtils.getUuidFromDetailLink(rec.getHref());
			// A profile is identified by uuid and datacenter; a new one gets its added time once,
			// and later saves keep it.
			VdcStorageProfile profile = gr.getSingleByAttribute(VdcStorageProfile.class, null, "uuid", uuid, "usedInVdc", vdc);
			if (profile == null) {
				profile = new VdcStorageProfile().setUuid(uuid).setUsedInVdc(vdc).setAdded(DatetimeUtils.getCurrentDatetime());
			}
			// NumberUtils.toLong gives 0 for a null or unparsable value. Example: limit "2048" and
			// used "512" give capacity 2147483648 and free 1610612736 bytes. When used exceeds
			// limit, free space is clamped to 0.
			long limit = NumberUtils.toLong(rec.getStorageLimitMB(), 0L) * MB;
			long used = NumberUtils.toLong(rec.getStorageUsedMB(), 0L) * MB;
			profile.setName(rec.getName())
			       .setCapacity(limit)
			       .setFreeSpace(Math.max(0L, limit - used))
			       .setUpdated(DatetimeUtils.getCurrentDatetime())
			       .setCondition(Hierarchical.CONDITION.NORMAL);
			profile = gr.save(profile);
			// The context may have no profile map; the key is the database id as a string.
			if (context.getStorageProfiles() != null) {
				context.getStorageProfiles().put(profile.getId().toString(), profile);
			}
			alerter.l7info("vcloud.services.discovery.found.storage.profile", profile.getName(), vdc.getName());
			return profile;
		} catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}

	/**
	 * The storage profiles of every virtual datacenter of the item, datacenter by datacenter in name order.
	 */
	public List<VdcStorageProfile> getByDiscoveryItem(VcloudDiscoveryItem di) throws StorageProfileServiceException {
		try {
			List<VdcStorageProfile> result = new ArrayList<>();
			// The datacenters come in the resolver's default order; only the profiles within each
			// datacenter are sorted by name, case-insensitively.
			for (VirtualDatacenter vdc : gr.getMultipleByAttribute(VirtualDatacenter.class, null, "discoveryItem", di)) {
				result.addAll(gr.getMultipleByAttribute(VdcStorageProfile.class, Restriction.NAME_ASC_CI, "usedInVdc", vdc));
			}
			return result;
		} catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}

	public VdcStorageProfile getByNameAndVdc(String name, VirtualDatacenter vdc) throws StorageProfileServiceException {
		try {
			// Null when the datacenter has no profile of that name.
			return gr.getSingleByAttribute(VdcStorageProfile.class, null, "name", name, "usedInVdc", vdc);
		} catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}

	public void removeByVdc(VirtualDatacenter vdc) throws StorageProfileServiceException {
		try {
			// Removes every profile of the datacenter without flushing.
			gr.remove(gr.getMultipleByAttribute(VdcStorageProfile.class, null, "usedInVdc", vdc));
		} catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}

	public void removeVdcStorageProfile(VdcStorageProfile profile, boolean now) throws StorageProfileServiceException {
		try {
			if (now) {
				// With now set the removal is flushed at once; otherwise it waits for the session
				// to flush.
				gr.removeAndFlush(profile);
			} else {
				gr.remove(profile);
			}
		} catch (Throwable t) {
			throw new StorageProfileServiceException(t);
		}
	}
}
