/*
 * Helpers shared by the VMware monitoring collectors: they turn counter names into performance
 * metric ids, wrap those ids into one query spec per managed object, and read plain VM properties
 * into data transfer objects. getPerfMetricIds resolves counter types against a name-to-id map,
 * and its list feeds buildPerfQuerySpecs, which picks the sample count from the interval and the
 * collection frequency. processCollectDataForPropertyCounterTypes works apart from that pair and
 * reads properties through the property collector rather than the performance manager. The
 * injected alerter, DAOs and monitoring service are protected fields for subclasses.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.monitoring.metric.dto.MonitoringCollectedDataDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractVmwareMonitoringDataCollectionOperation  {

	@Autowired
	@Qualifier("AlerterMonitoring")
	protected Alerter alerter;
	
	@Autowired
	protected MonitoringCollectedDataDao monitoringCollectedDataDao;
	
	@Autowired
	protected MonitoringService monitoringService;

	@Autowired
	protected VmwareMonitoringDao vmwareMonitoringDao;
	
	/**
	 * Builds one spec per entry of morids, in the same order, and each spec asks for every metric
	 * id in perfMetricIds. An empty morids gives an empty array.
	 */
	protected PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> perfMetricIds, int intervalId, List<String> morids, String morType,int frequency) {
		PerfQuerySpec[] perfQuerySpecs = new PerfQuerySpec[morids.size()];
		// Intervals other than 20 keep a single sample. Only the real-time interval of 20 seconds
		// scales with the frequency.
		int max20SecondsDatapoints = 1;
		if (intervalId == 20){//real-time interval: number of samples depends on the collection frequency
			if(frequency == 60){
				max20SecondsDatapoints = 1; //a single 20 seconds datapoint
			}else if (frequency == 300) {
				max20SecondsDatapoints = 15;//corresponds to 300 seconds 15*20
			}else {
				max20SecondsDatapoints = 30;//corresponds to 600 seconds 30*20
			}
		}
		for (int i=0; i< morids.size(); i++) {
			PerfQuerySpec querySpec = new PerfQuerySpec();
			querySpec.setEntity(VmwareUtils.mor(morids.get(i), morType));
			querySpec.setIntervalId(intervalId);
			querySpec.setFormat("csv");
			querySpec.setMaxSample(max20SecondsDatapoints);
			// Each spec gets its own array, but every array holds the same PerfMetricId objects.
			querySpec.setMetricId(perfMetricIds.toArray(new PerfMetricId[perfMetricIds.size()]));
			perfQuerySpecs[i] = querySpec;
		}
		return perfQuerySpecs;
	}
	
	/**
	 * Keeps the order of counterTypes. A counter type whose value is missing from countersIdMaps
	 * is skipped without error, so the result can be shorter than the input or empty.
	 */
	protected List<PerfMetricId> getPerfMetricIds(HashMap<String, Integer> countersIdMaps, VmwareConstants.MONITORING_COUNTER_TYPE[] counterTypes) {
		List<PerfMetricId> perfMetricIds = new ArrayList<PerfMetricId>();
		for(VmwareConstants.MONITORING_COUNTER_TYPE counterType : counterTypes) {
			Integer counterId = countersIdMaps.get(counterType.getValue());
			if (counterId != null) {
				PerfMetricId metricId = new PerfMetricId();
				metricId.setCounterId(counterId);
				// The "*" instance asks for every instance of the counter rather than only the
				// aggregate.
				metricId.setInstance("*");
				perfMetricIds.add(metricId);
			}
		}
		return perfMetricIds;
	}
	
	/**
	 * Reads the named VM properties for all morIds in one property collector call. It then builds
	 * one DTO per VM, keyed by the vid that moridMap gives for its morId. Any failure, including
	 * one from building the VMs, comes out as VmwareMonitoringServiceException.
	 */
	protected List<MonitoringCollectedDataDto> processCollectDataForPropertyCounterTypes(VmwareDiscoveryItem di,ServiceInstance si,List<String> morIds, Map<String,String>moridMap, List<VmwareMntConstants.METRIC> propertyCounterTypes, int frequency) throws VmwareMonitoringServiceException {
		try{
			DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
			alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.collection.vm.start", frequency);
			List<MonitoringCollectedDataDto> collectedDataDtos = new ArrayList<MonitoringCollectedDataDto>();
			List<ManagedObject> vms = new ArrayList<ManagedObject>();
			List<String> metricList = new ArrayList<String>();
			 
			VirtualMachine vm = null;
			for (String vmMorId : morIds) {
				vm = VmwareUtils.createVm(vmMorId,si);
				vms.add(vm);
			}
		    for(VmwareMntConstants.METRIC metric : propertyCounterTypes){
		    	metricList.add(metric.getMetricName());
		    }
		    // Every VM and property name goes into a single retrieval, so this call is one round
		    // trip for the whole batch.
		    Hashtable[] propertiesArrays = PropertyCollectorUtil.retrieveProperties(vms.toArray(new VirtualMachine[vms.size()]), VirtualMachine.class.getSimpleName(), metricList.toArray(new String[metricList.size()]));
		    if(propertiesArrays.length>0){
		    	MonitoringCollectedDataDto dto = null;
		    	// Reads propertiesArrays by the same index as morIds, so it relies on the result
		    	// having one entry per morId in that order.
		    	for(int i = 0; i< morIds.size();i++) {
		    		// A morId with no entry in moridMap gets a null source vid.
		    		String vid = moridMap.get(morIds.get(i));
		    		dto = new MonitoringCollectedDataDto().setSourceVid(vid);
		    		 Map<String,Object> dataMapping = new HashMap<String,Object>();
		    		 Hashtable properties =  propertiesArrays[i];
			    	
			    		for(Object key : properties.keySet()) {
			    			Object value = properties.get(key);
						   for(VmwareMntConstants.METRIC metric : propertyCounterTypes){
						    	if(metric.getMetricName().equals(key)){
						    		// The key stored is the enum constant name, not the property
						    		// path that was queried. Properties that match no metric are
						    		// left out.
						    		dataMapping.put(metric.name(), value);
						    	}
						     }
			    		}
			    	// A VM for which no requested property came back yields no DTO at all, so the
			    	// result can hold fewer entries than morIds.
			    	if(dataMapping.size()>0){
				    	dto.setDataMapping(dataMapping);
				    	collectedDataDtos.add(dto);
			    	}
		    	}
		    }
		    alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.collection.vm.finished", DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis(),collectedDataDtos.size(),frequency);
		   return collectedDataDtos;
		}catch(Throwable t){
			throw new VmwareMonitoringServiceException(t);
		}
	}
}
