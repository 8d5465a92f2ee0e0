/*
 * Stores and refreshes Datastore rows, keyed by managed object reference plus owning virtual
 * center. One store path takes a vCloud DatastoreRecord and resolves the virtual center by a UUID
 * parsed from the record's href within the context's discovery item; the other reads the datastore
 * summary straight from the virtual center over a vSphere connection. Both find or create the
 * entity, overwrite changeable fields, set identity fields only when it is new, and save through
 * gr. refresh fetches a fresh record from vCloud and sends it through the record-based store, and
 * every failure surfaces as DatastoreServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.DatastoreRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VcloudDatastoreService")
public class DatastoreService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private VirtualCenterService virtualCenterService;
	
	@Autowired
	private VcloudDirectorService vcloudDirectorService;
	
	
	@Transactional(readOnly = false, rollbackFor=Throwable.class)
	public Datastore store(DatastoreRecord rec, DiscoveryContext context) throws DatastoreServiceException {
		
		try {
			
			String datastoreMorId = rec.getMoref();
			String vcName = rec.getVcName();
			// The virtual center UUID is taken from the record's href and looked up only within
			// the current discovery item, so a virtual center with the same UUID under another
			// item is not matched.
			String vcVcloudUuid = VcloudUtils.getUuidFromDetailLink(rec.getVcHref());
			
			VirtualCenter vc = virtualCenterService.getByVcloudUuidAndDiscoveryItem(vcVcloudUuid, 
																			   context.getVcloudDiscoveryItem()); 
			// An unknown virtual center is only warned about: nothing is saved and null is
			// returned, which refresh also passes back to its caller.
			if (vc == null) {
				alerter.l7warn("vcloud.services.discovery.datastore.vc.not.found", vcName, rec.getName());
				return null;
			}
			
			// Matching uses moref plus virtual center, not the name, so a renamed datastore
			// updates its existing row.
			Datastore datastore = getByMorIdAndVirtualCenter(datastoreMorId, vc);
			
			if (datastore == null) {
				datastore = new Datastore();
			}
			
			// One timestamp serves both updated and added, so a new row gets equal values. Example
			// of the size conversion below: storageMB "2048" and storageUsedMB "512" give capacity
			// 2048*1048576 = 2147483648 bytes and free space 1536*1048576 = 1610612736 bytes; a
			// non-numeric string throws NumberFormatException, which is wrapped at the end.
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			
			/**
			 * These are potential changeables
			 */
			datastore.setName(		    rec.getName())
			.setType(			    rec.getDatastoreType())	
			/**
			 * The datastore API reports sizes in MB, stored here as bytes
			 */
			.setCapacity(Long.parseLong(rec.getStorageMB()) * 1024 * 1024)
			.setFreeSpace((Long.parseLong(rec.getStorageMB()) - Long.parseLong(rec.getStorageUsedMB())) * 1024 * 1024)
			.setUpdated(		    currentDatetime)
			.setCondition(			Hierarchical.CONDITION.NORMAL);
			
			// A null id means the entity has not been saved yet; moref, virtual center and added
			// are written only then, so existing rows keep their original identity and creation
			// time.
			if (datastore.getId() == null) {
				datastore.setMorId(			datastoreMorId)
						 .setVirtualCenter(	vc)
						 .setAdded(			currentDatetime);
			}
			
			alerter.l7info("vcloud.services.discovery.found.datastore", datastore.getName());
			return gr.save(datastore);
		} catch (Throwable t) {
			// Any Throwable, unchecked ones included, is wrapped; because rollbackFor is
			// Throwable, the transaction rolls back when it propagates.
			throw new DatastoreServiceException(t);
		}
	}
	
	
	/**
	 * Reads the datastore directly from its virtual center instead of from vCloud, then applies
	 * the same find-or-create and update rules as the record-based store.
	 */
	@Transactional(readOnly = false, rollbackFor=Throwable.class)
	public Datastore store(String datastoreMorId, VirtualCenter vc) throws DatastoreServiceException {
		
		ServiceInstance si = null;
		
		try {
			
			// Later steps use the instance returned by gr.reattach, and that instance is the one
			// linked to a newly created datastore.
			vc = gr.reattach(vc);
			
			si = VcloudUtils.createServiceInstance(vc);
			
			com.vmware.vim25.mo.Datastore vmwareDs = VcloudUtils.createDs(datastoreMorId, si);
			
			DatastoreSummary summary = vmwareDs.getSummary();
			
			String datastoreName = StringUtils.unescapeVmwareUrlChars(summary.getName());
			
			Datastore datastore = getByMorIdAndVirtualCenter(datastoreMorId, vc);
			
			if (datastore == null) {
				datastore = new Datastore();
			}
			
			// Unlike the record path, capacity and free space are copied without conversion,
			// because DatastoreSummary already reports them in bytes.
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			
			/**
			 * These are potential changeables
			 */
			datastore.setName(		    datastoreName)
			.setType(			    summary.getType())	
			.setCapacity(		    summary.getCapacity())
			.setFreeSpace(		    summary.getFreeSpace())
			.setUpdated(		    currentDatetime)
			.setCondition(			Hierarchical.CONDITION.NORMAL);
			
			if (datastore.getId() == null) {
				datastore.setMorId(			datastoreMorId)
						 .setVirtualCenter(	vc)
						 .setAdded(			currentDatetime);
			}
			
			alerter.l7info("vcloud.services.discovery.found.datastore", datastore.getName());
			return gr.save(datastore);
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		} finally {
			// The connection is closed on both success and failure; the null check covers a
			// failure inside createServiceInstance before si was assigned.
			if (si != null) {
				si.close();
			}
		}
	}
	
	
	/**
	 * Returns every datastore of the virtual center, ordered by Restriction.NAME_ASC_CI.
	 */
	@SuppressWarnings("unchecked")
	public List<Datastore> getByVirtualCenter(VirtualCenter vc) throws DatastoreServiceException {
		
		try {
			return gr.getMultipleByAttribute(Datastore.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		}
	}
	
	
	public Datastore getByMorIdAndVirtualCenter(String morId, VirtualCenter vc) throws DatastoreServiceException {
		
		try {
			// Same moref and virtual center pair that both store methods use to decide between
			// update and insert.
			return gr.getSingleByAttribute(Datastore.class, null, "morId", morId, "virtualCenter", vc);
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		}
	}
	
	public Datastore getByNameAndVirtualCenter(String name, VirtualCenter vc) throws DatastoreServiceException {
		
		try {
			return gr.getSingleByAttribute(Datastore.class, null, "name", name, "virtualCenter", vc);
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		}
	}
	
	
	/**
	 * Re-reads one stored datastore from vCloud using its moref and the name of its virtual
	 * center, then updates it through the record-based store.
	 */
	@Transactional(readOnly = false, rollbackFor=Throwable.class)
	public Datastore refresh(Datastore datastore) throws DatastoreServiceException {
		
		VcloudService vCloudService = null;
		
		try {
			
			datastore = gr.reattach(datastore);
			
			VcloudDiscoveryItem di = datastore.getDiscoveryItem();
			
			// The vCloud client is built from the datastore's discovery item and closed in the
			// finally block below.
			vCloudService = VcloudUtils.createVcloudService(di);
			
			VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);
			
			// Builds an update context for the record-based store, which reads the discovery item
			// from it to resolve the virtual center.
			DiscoveryContext context = new UpdateDiscoveryContext(di, vcloudDirector);
			
			DatastoreRecord record = vCloudService.getDatastoreByMorRefAndVc(datastore.getMorId(), 
																			 datastore.getVirtualCenter().getName());
			
			// This is a call on this, so it runs inside refresh's transaction; it returns null if
			// the virtual center can no longer be resolved.
			datastore = store(record, context);
			
			return datastore;
			
		} catch (Throwable t) {
			throw new DatastoreServiceException(t);
		} finally {
			if (vCloudService != null) {
				try {
					vCloudService.close();
				} catch (Throwable t) {
					// A failure while closing is only logged, so it neither replaces the returned
					// datastore nor hides an exception already thrown.
					alerter.error(t);
				}
			}
		}
	}
}
