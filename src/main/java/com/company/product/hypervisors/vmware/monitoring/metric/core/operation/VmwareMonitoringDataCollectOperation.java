/*
 * Runs one monitoring collection cycle for a discovered VMware item. It reads the host vids and
 * object vids configured for monitoring and opens a fresh service instance in the collector state.
 * It then gathers host, datastore and VM data through the three per-type operations, saves it and
 * hands it to the aggregation service. Without a service instance, or when collection throws, it
 * refreshes the inaccessible summary where no instance was obtained and raises error events for
 * the monitored items instead of collecting. The same request object is reused for each per-type
 * call, and only its source vids change between calls, so the order of those steps matters.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringDataAggregateService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.state.VmwareCollectorState;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.metric.core.operation.integration.MonitoringDataCollectOperationIntegration;
import com.company.product.services.monitoring.metric.core.operation.state.MonitoringCollectorState;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareMonitoringDataCollectOperation implements MonitoringDataCollectOperationIntegration
{
	@Autowired
	@Qualifier("AlerterMonitoring")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;
	
	@Autowired
	private MonitoringService monitoringService;

	@Autowired
	private MonitoringCollectedDataDao monitoringCollectedDataDao;

	@Autowired
	private VmwareMonitoringDataAggregateService vmwareMonitoringDataAggregateService;

	@Autowired
	private VmwareMonitoringHostDataCollectionOperation vmwareMonitoringHostDataCollectionOperation; 
	
	@Autowired
	private VmwareMonitoringVmDataCollectionOperation vmwareMonitoringVmDataCollectionOperation; 
	
	@Autowired
	private VmwareMonitoringDatastoreDataCollectionOperation vmwareMonitoringDatastoreDataCollectionOperation;
	
	@Autowired
	private VmwareMonitoringService vmwareMonitoringService;
	
	@Override
	public MonitoringCollectorState collect(DiscoveryItem discoveryItem, MonitoringCollectorState collectorState, int frequency, DateTime startTime) throws MonitoringServiceException
	{
		try
		{
			alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.data.collection.start");
			// The reattached item is the one used for collection and aggregation. The raw
			// discoveryItem is still used for the vid lookups and the state refresh.
			VmwareDiscoveryItem vmwareDiscoveryItem = (VmwareDiscoveryItem) gr.reattach(discoveryItem);

			List<String> containerVids = monitoringCollectedDataDao.getMonitoringContainerVids(discoveryItem.getId());
			List<String> objectVids = monitoringCollectedDataDao.getMonitoringObjectVids(discoveryItem.getId());
			
			// A new service instance is opened on every cycle, even when the state passed in
			// already held one.
			collectorState = createOrUpdateCollectorState((VmwareCollectorState) collectorState, (VmwareDiscoveryItem) discoveryItem);
			
			ServiceInstance si = ((VmwareCollectorState)collectorState).getServiceInstance();
			// This stays null when no service instance was obtained, and that null is what
			// aggregateData then receives.
			List<MonitoringCollectedData> monitoredData = null;
			if(si == null) {
				vmwareMonitoringService.updateInaccessibleMonitoringSummary(InventoryTypeService.toVid(discoveryItem));
				processConnectionError277(containerVids, objectVids);
			}else {
				monitoredData = doCollect(vmwareDiscoveryItem, containerVids, objectVids, startTime, si, frequency);
				// An empty result also covers the case where doCollect caught a failure, so the
				// connection is closed rather than left open for the next cycle.
				if (monitoredData.isEmpty()) {
					collectorState.close();
				}
			}
			
			vmwareMonitoringDataAggregateService.aggregateData(vmwareDiscoveryItem, monitoredData);
			alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.data.collection.finished", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
			return collectorState;	
		} catch (Throwable t) {
			alerter.error(t);
			alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "monitoring.service.data.collection.failed", Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
			throw new MonitoringServiceException(t);
		}
	}
	
	/**
	 * Creates the state when it is null and closes any existing connection. It then connects
	 * again, through the proxy transporter when one is returned. Connection errors are logged here
	 * and not thrown, so the state always comes back to the caller.
	 */
	private MonitoringCollectorState createOrUpdateCollectorState(VmwareCollectorState collectorState, VmwareDiscoveryItem discoveryItem) {

		if (collectorState == null) {
			collectorState = new VmwareCollectorState();
		}
		//close existing service
		if(collectorState.getServiceInstance() != null) {
			try {
				collectorState.close();
			} catch (Exception e) {
				alerter.error(e);
			}
		}
		
		//get new service
		try {
			VmwareDiscoveryItem di = gr.reattach(discoveryItem);
			TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr,di);
			alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "vmware.monitoring.service.data.collection.proxy.transporter", proxyTransporter == null?null:proxyTransporter.getHost());
			// The state is closed once more just before the new service instance is set, whether
			// or not it held one before.
			collectorState.close();
			collectorState.setServiceInstance(VmwareUtils.createServiceInstance(discoveryItem, proxyTransporter));
		} catch (Throwable t) {
			alerter.error(t);
			alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "vmware.monitoring.service.data.collection.si.failed");
		}
		return collectorState;
	}
	
	private List<MonitoringCollectedData> doCollect(VmwareDiscoveryItem discoveryItem, List<String> mnContainerVids, List<String> mnObjectVids, DateTime startTime, ServiceInstance si, int frequency) throws Exception {
		try {
			PerformanceManager perfMgr = si.getPerformanceManager();
			HashMap<String, Integer> countersIdMap = VmwareMonitoringUtils.buildCountersIdMap(perfMgr);
			List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<MonitoringCollectedData>(1);
			// Drops the seconds and milliseconds so that samples line up on the minute: a start of
			// 10:05:37.250 becomes 10:05:00.000.
			DateTime niceStartTime = startTime.plusMillis(-startTime.getSecondOfMinute() * 1000 - startTime.getMillisOfSecond());
			VmwareDataCollectionRequest request = new VmwareDataCollectionRequest()
					.setDiscoveryItem(discoveryItem)
					.setSi(si)
					.setPerfMgr(perfMgr)
					.setCountersIdMap(countersIdMap)
					.setStartTime(niceStartTime)
					.setFrequency(frequency);
			
			//host summary collection 
			request.setSourceVids(mnContainerVids);
			List<MonitoringCollectedData> hostDatas = new ArrayList<MonitoringCollectedData>();
			// With no host vids, the stored host summary is removed instead of being collected.
			if(mnContainerVids.isEmpty()) {
				monitoringService.removeHostSummary(InventoryTypeService.toVid(discoveryItem));
			}else {
				hostDatas = vmwareMonitoringHostDataCollectionOperation.collect(request);
			}
			if(!hostDatas.isEmpty()) {
				monitoringCollectedDatas.addAll(hostDatas);
			}
			
			List<String>vmVids = new ArrayList<String>();
			List<String>datastoreVids = new ArrayList<String>();
			//data collection for objects
			if(!mnObjectVids.isEmpty()) {
				for(String vid: mnObjectVids) {
					Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
					VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
					if(VmwareConstants.TYPE.VMWARE_DATASTORE.equals(sourceType)) {
						datastoreVids.add(vid);
					}else if(VmwareConstants.TYPE.VM.equals(sourceType)) {
						vmVids.add(vid);
					}
				}
				
				//datastore summary collection
				request.setSourceVids(datastoreVids);
				List<MonitoringCollectedData> dsDatas = vmwareMonitoringDatastoreDataCollectionOperation.collect(request);
				if(!dsDatas.isEmpty()) {
					monitoringCollectedDatas.addAll(dsDatas);
				}
				
				//vm summary collection 
				request.setSourceVids(vmVids);
				List<MonitoringCollectedData> vmDatas = vmwareMonitoringVmDataCollectionOperation.collect(request);
				if(!vmDatas.isEmpty()) {
					monitoringCollectedDatas.addAll(vmDatas);
				}
			}
			String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
			//remove vm/datastore summaries when none are configured for monitoring
			if(vmVids.isEmpty()) {
				monitoringService.removeVmSummary(diVid);
			}
			if(datastoreVids.isEmpty()) {
				monitoringService.removeDataStoreSummary(diVid);
			}
			
			// Saving only non-empty results avoids an empty save. The saved list replaces the one
			// built here and is what the caller gets back.
			if(!monitoringCollectedDatas.isEmpty()){
				monitoringCollectedDatas = gr.save(monitoringCollectedDatas);
			}
			return monitoringCollectedDatas;
		} catch (Throwable t) {
			alerter.error(t);
			alerter.l7info(Options.prefixedBy(new Identifiable[]{discoveryItem}), "vmware.monitoring.service.data.collection.io.failed");
			processConnectionError277(mnContainerVids, mnObjectVids);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Raises an error event for each monitored host, VM and datastore that has a datacenter,
	 * inside a gr.read call. Items whose datacenter is null are skipped. Every event uses the host
	 * monitoring type id, whatever the kind of the item.
	 */
	private void processConnectionError277(List<String> mnContainerVids, List<String> mnObjectVids) throws Exception {
		gr.read(() -> {
			//inaccessible host
			if(!mnContainerVids.isEmpty()) {
				List<EsxHost>hosts = InventoryUtils.get(gr, mnContainerVids);
				for(EsxHost host: hosts) {
					if(host.getDatacenter()!=null) {
						monitoringService.resetAndGenerateEventError277(host, VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid());
					}
				}
			}	
			//inaccessible vm and datastore
			if(!mnObjectVids.isEmpty()) {
				List<String>vmVids = new ArrayList<String>();
				List<String>datastoreVids = new ArrayList<String>();
				// Uses the same type split as doCollect, so vids of other types get no event.
				for(String vid: mnObjectVids) {
					Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
					VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
					if(VmwareConstants.TYPE.VMWARE_DATASTORE.equals(sourceType)) {
						datastoreVids.add(vid);
					}else if(VmwareConstants.TYPE.VM.equals(sourceType)) {
						vmVids.add(vid);
					}
				}
				if(!vmVids.isEmpty()) {
					List<VirtualMachine>vms = InventoryUtils.get(gr, vmVids);
					for(VirtualMachine vm: vms) {
						if(vm.getDatacenter()!=null) {
							monitoringService.resetAndGenerateEventError277(vm, VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid());
						}
					}
				}
				if(!datastoreVids.isEmpty()) {
					List<Datastore>dss = InventoryUtils.get(gr, datastoreVids);
					for(Datastore ds: dss) {
						if(ds.getDatacenter()!=null) {
							monitoringService.resetAndGenerateEventError277(ds, VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid());
						}
					}
				}
			}
		});
	}
		
	
}
