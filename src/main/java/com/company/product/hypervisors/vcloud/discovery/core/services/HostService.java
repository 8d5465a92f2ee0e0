/*
 * Stores Host rows built from vCloud HostRecords and lists hosts per virtual center. store
 * resolves the virtual center by a UUID parsed from the record's href within the context's
 * discovery item, and warns and returns null when none is found. It then matches an existing host
 * by name plus virtual center or creates one, overwrites hardware counts and timestamps, sets
 * identity fields only on a new host, and saves through gr. Failures are wrapped in
 * HostServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.HostServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VcloudHostService")
public class HostService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private VirtualCenterService virtualCenterService;
	
	
	@Transactional(readOnly = false, rollbackFor=Throwable.class)
	public Host store(HostRecord rec, DiscoveryContext context) throws HostServiceException {
		
		try {
			
			String hostName = rec.getName();
			String vcName = rec.getVcName();
			String VcloudUuid = VcloudUtils.getUuidFromDetailLink(rec.getVcHref());
			
			// The lookup is limited to the context's discovery item, so a same-UUID virtual center
			// from another item is ignored.
			VirtualCenter vc = virtualCenterService.getByVcloudUuidAndDiscoveryItem(VcloudUuid, 
																			   context.getVcloudDiscoveryItem()); 
			if (vc == null) {
				alerter.l7warn("vcloud.services.discovery.host.vc.not.found", vcName, hostName);
				return null;
			}
			
			// Hosts are matched on name plus virtual center, not moref, so a host that comes back
			// under a new name is stored as a new Host.
			Host host = this.getByNameAndVirtualCenter(hostName, vc);
			
			if (host == null) {
				host = new Host();
			}
			
			// Parsing below: sockets come from NumOfCpusPackages, and both core and thread counts
			// from NumOfCpusLogical. Memory is parsed as a double and truncated, so "16383.9"
			// becomes 16383. Short.parseShort throws above 32767, and any parse failure ends up as
			// HostServiceException.
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			
			/**
			 * These are potential changeables
			 */
			host.setSocketCount(Integer.valueOf(Integer.parseInt(rec.getHostDetails().getNumOfCpusPackages()))) //set the Socket count
			.setCoreCount(Integer.parseInt(rec.getHostDetails().getNumOfCpusLogical()))//set the number of cores
			.setMemorySize((long) Double.parseDouble(rec.getHostDetails().getMemTotal()))
			.setHostname(hostName)
			.setIpaddresses(hostName)
			.setThreadCount(Short.parseShort(rec.getHostDetails().getNumOfCpusLogical())) //set the number of logical processors
			.setUpdated(			currentDatetime)
			.setCondition(			Hierarchical.CONDITION.NORMAL);
			
			// Name, uuid, moref, virtual center and added are written only before the first save;
			// later runs change only the fields above.
			if (host.getId() == null) {
				host.setName(				hostName)
					.setUuid(				VcloudUtils.toMorId(rec.getHostDetails().getId()))
					.setMorId(				rec.getHostDetails().getVmMoRef())
					.setVirtualCenter(		vc)
					.setAdded(				currentDatetime);
			}
			
			alerter.l7info("vcloud.services.discovery.found.host", host.getName());
			return gr.save(host);
		} catch (Throwable t) {
			throw new HostServiceException(t);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<Host> getByVirtualCenter(VirtualCenter vc) throws HostServiceException {
		
		try {
			// Returns all hosts of the virtual center, ordered by Restriction.NAME_ASC_CI.
			return gr.getMultipleByAttribute(Host.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
		} catch (Throwable t) {
			throw new HostServiceException(t);
		}
	}
	
	
	public Host getByNameAndVirtualCenter(String name, VirtualCenter vc) throws HostServiceException {
		
		try {
			// This lookup is also the update-or-insert key used by store.
			return gr.getSingleByAttribute(Host.class, null, "name", name, "virtualCenter", vc);
		} catch (Throwable t) {
			throw new HostServiceException(t);
		}
	}
}
