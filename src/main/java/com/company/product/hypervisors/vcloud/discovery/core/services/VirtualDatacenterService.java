/*
 * Keeps the stored virtual datacenters of one vCloud discovery item, and their networks, in step
 * with the records vCloud returns. store and storeVdcNetwork each create or update one row, keyed
 * by the uuid taken from the record's link, and register the saved row in the discovery context
 * when that context has a map for it. refresh re-reads a single datacenter from a fresh vCloud
 * connection and then drives store, the storage profile service and storeVdcNetwork, in that
 * order, for the records that belong to it. Removal deletes networks and storage profiles before
 * the datacenter itself.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDatacenterServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the virtual datacenters of a vCloud Director and their networks.
 */
@Service("VcloudVirtualDatacenterService")
public class VirtualDatacenterService {

	/**
	 * Receives the discovery warnings and info messages, such as a missing organization or a
	 * datacenter found.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private OrganizationService organizationService;

	@Autowired
	private VirtualCenterService virtualCenterService;

	@Autowired
	private VcloudDirectorService vcloudDirectorService;

	@Autowired
	private StorageProfileService storageProfileService;

	/**
	 * Creates or updates a virtual datacenter from its record. Returns null when its organization is not stored yet.
	 * The datacenter is put into the context under its id.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualDatacenter store(VdcRecord rec, DiscoveryContext context) throws VirtualDatacenterServiceException {
		try {
			VcloudDiscoveryItem di = context.getVcloudDiscoveryItem();
			// The organization is matched by the uuid in the record's organization link and must
			// belong to the same discovery item, so organizations have to be stored before their
			// datacenters.
			Organization org = organizationService.getByUuidAndDiscoveryItem(VcloudUtils.getUuidFromDetailLink(rec.getOrgHref()), di);
			if (org == null) {
				alerter.l7warn("vcloud.services.discovery.vdc.org.not.found", rec.getName());
				// A null return is not an error: the caller gets no datacenter and the warning
				// names the record.
				return null;
			}
			String uuid = VcloudUtils.getUuidFromDetailLink(rec.getHref());
			// An existing row is matched on uuid together with the discovery item, so the same
			// uuid under another discovery item gives a separate row.
			VirtualDatacenter vdc = getByUuidAndDiscoveryItem(uuid, di);
			if (vdc == null) {
				vdc = new VirtualDatacenter();
			}
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			// A record without a vCenter link skips the lookup, and a link that matches no stored
			// vCenter also gives null.
			VirtualCenter vc = rec.getVcHref() == null ? null
					: virtualCenterService.getByVcloudUuidAndDiscoveryItem(VcloudUtils.getUuidFromDetailLink(rec.getVcHref()), di);
			vdc.setName(rec.getName())
			   .setOrganization(org)
			   .setUpdated(currentDatetime)
			   .setCondition(Hierarchical.CONDITION.NORMAL);
			// The vCenter is only ever set here, never cleared, so a failed lookup leaves the one
			// stored by an earlier run.
			if (vc != null) {
				vdc.setVirtualCenter(vc);
			}
			// Uuid, discovery item and added time are written only while the row has no id, so an
			// update never changes them.
			if (vdc.getId() == null) {
				vdc.setUuid(uuid)
				   .setDiscoveryItem(di)
				   .setAdded(currentDatetime);
			}
			// The returned instance is kept because its id is read on the next lines.
			vdc = gr.save(vdc);
			if (context.getVirtualDatacenters() != null) {
				// The map is keyed by the id as a string, so a second store of the same datacenter
				// replaces the earlier entry.
				context.getVirtualDatacenters().put(vdc.getId().toString(), vdc);
			}
			alerter.l7info("vcloud.services.discovery.found.vdc", vdc.getName());
			return vdc;
		} catch (Throwable t) {
			// Every failure, runtime errors included, leaves as the service exception, and the
			// transaction is marked to roll back for any Throwable.
			throw new VirtualDatacenterServiceException(t);
		}
	}

	/**
	 * Creates or updates a network of a virtual datacenter from its record. Returns null when the datacenter is not
	 * stored.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VdcNetwork storeVdcNetwork(VdcRecord rec, DiscoveryContext context) throws VirtualDatacenterServiceException {
		try {
			// The parent datacenter is found from the record's datacenter link within the
			// context's discovery item; a network whose datacenter is not stored is skipped and
			// gives null.
			VirtualDatacenter vdc = getByUuidAndDiscoveryItem(VcloudUtils.getUuidFromDetailLink(rec.getVdcHref()), context.getVcloudDiscoveryItem());
			if (vdc == null) {
				return null;
			}
			String uuid = VcloudUtils.getUuidFromDetailLink(rec.getHref());
			// Networks are matched on uuid within their datacenter, so one uuid under two
			// datacenters gives two rows.
			VdcNetwork network = gr.getSingleByAttribute(VdcNetwork.class, null, "uuid", uuid, "usedInVdc", vdc);
			if (network == null) {
				// Uuid, parent and added time are set only on a new network; name, update time and
				// condition are rewritten every time.
				network = new VdcNetwork().setUuid(uuid).setUsedInVdc(vdc).setAdded(DatetimeUtils.getCurrentDatetime());
			}
			network.setName(rec.getName())
			       .setUpdated(DatetimeUtils.getCurrentDatetime())
			       .setCondition(Hierarchical.CONDITION.NORMAL);
			network = gr.save(network);
			if (context.getVdcNetworks() != null) {
				context.getVdcNetworks().put(network.getId().toString(), network);
			}
			alerter.l7info("vcloud.services.discovery.found.vdc.network", network.getName(), vdc.getName());
			return network;
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		}
	}

	/**
	 * Re-reads the datacenter, its storage profiles and its networks from vCloud. A datacenter vCloud no longer lists
	 * is marked not found.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualDatacenter refresh(VirtualDatacenter vdc) throws VirtualDatacenterServiceException {
		VcloudService vCloudService = null;
		try {
			// The datacenter may come from another session, so it is reattached before its
			// discovery item is read.
			vdc = gr.reattach(vdc);
			VcloudDiscoveryItem di = vdc.getDiscoveryItem();
			vCloudService = VcloudUtils.createVcloudService(di);
			// A fresh update context is built for this refresh, tied to the discovery item and to
			// its stored director.
			DiscoveryContext context = new UpdateDiscoveryContext(di, vcloudDirectorService.getWithDiscoveryItem(di));
			VdcRecord found = null;
			// Every listed record is compared by the uuid in its link; a datacenter stored without
			// a uuid never matches and ends as not found.
			for (VdcRecord rec : vCloudService.getVdcs()) {
				if (vdc.getUuid() != null && vdc.getUuid().equals(VcloudUtils.getUuidFromDetailLink(rec.getHref()))) {
					found = rec;
				}
			}
			// A datacenter vCloud no longer lists is kept but marked NOT_FOUND with a new update
			// time, and its profiles and networks are left as they were.
			if (found == null) {
				vdc.setCondition(Hierarchical.CONDITION.NOT_FOUND);
				vdc.setUpdated(DatetimeUtils.getCurrentDatetime());
				return gr.save(vdc);
			}
			// store can return null when the organization is missing; the profile and network
			// loops below still run from the found record.
			vdc = store(found, context);
			for (VdcRecord rec : vCloudService.getVdcStorageProfiles()) {
				// Storage profiles and networks are tied to the datacenter by comparing their
				// datacenter link with the found record's full link, not by uuid.
				if (found.getHref().equals(rec.getVdcHref())) {
					storageProfileService.store(rec, context);
				}
			}
			for (VdcRecord rec : vCloudService.getVdcNetworks()) {
				if (found.getHref().equals(rec.getVdcHref())) {
					storeVdcNetwork(rec, context);
				}
			}
			return vdc;
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		} finally {
			// The connection opened above is closed on every path, and an error from close is only
			// logged so it cannot hide the result or the first exception.
			if (vCloudService != null) {
				try {
					vCloudService.close();
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		}
	}

	public VirtualDatacenter getByUuidAndDiscoveryItem(String uuid, VcloudDiscoveryItem di) throws VirtualDatacenterServiceException {
		try {
			// Gives the one datacenter with this uuid under this discovery item, or null when
			// there is none.
			return gr.getSingleByAttribute(VirtualDatacenter.class, null, "uuid", uuid, "discoveryItem", di);
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		}
	}

	public List<VirtualDatacenter> getWithDiscoveryItem(VcloudDiscoveryItem di) throws VirtualDatacenterServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualDatacenter.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		}
	}

	/**
	 * Removes the datacenters with their storage profiles and networks.
	 */
	public void remove(Collection<VirtualDatacenter> virtualDatacenters) throws VirtualDatacenterServiceException {
		try {
			for (VirtualDatacenter vdc : virtualDatacenters) {
				// Each removal is queued without a flush.
				remove(vdc, false);
			}
		} catch (VirtualDatacenterServiceException e) {
			// Exceptions from the single removal are already wrapped, so they pass through
			// unchanged.
			throw e;
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		}
	}

	/**
	 * With now set, the removal is flushed at once.
	 */
	public void remove(VirtualDatacenter vdc, boolean now) throws VirtualDatacenterServiceException {
		try {
			// Networks and storage profiles go first because they refer to the datacenter.
			gr.remove(gr.getMultipleByAttribute(VdcNetwork.class, null, "usedInVdc", vdc));
			storageProfileService.removeByVdc(vdc);
			if (now) {
				gr.removeAndFlush(vdc);
			} else {
				gr.remove(vdc);
			}
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		}
	}

	public void removeVdcNetwork(VdcNetwork network, boolean now) throws VirtualDatacenterServiceException {
		try {
			if (now) {
				gr.removeAndFlush(network);
			} else {
				gr.remove(network);
			}
		} catch (Throwable t) {
			throw new VirtualDatacenterServiceException(t);
		}
	}
}
