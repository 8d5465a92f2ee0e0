/*
 * Collects CPU, memory and guest disk use for the monitored machines of a discovery item. Each
 * requested vid is resolved to a VirtualMachine, templates are left out, and CPU and memory
 * averages for all machines are queried in one vmwareMonitoringDao call. Guest disk info comes
 * from the inherited processCollectDataForPropertyCounterTypes. Each machine with performance
 * values gets CPU and memory percent points, plus a disk usage point when its disks report a
 * positive total capacity, and is then counted as normal or high. These counts, with the
 * unavailable machines, are saved as the VM_USAGE summary through the host operation. The percent
 * conversion, point helper and threshold all come from the host operation.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.monitoring.metric.dto.MonitoringCollectedDataDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.GuestDiskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the CPU, memory and guest disk use of the monitored machines of a discovery item (templates aside): one
 * point per counter and machine, and the usage summary of the item.
 */
@Component
public class VmwareMonitoringVmDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {

    private static final List<VmwareMntConstants.METRIC> PERFORMANCE_METRICS = CollectionUtils.arl(
            VmwareMntConstants.METRIC.VM_AVERAGE_CPU_USAGE,
            VmwareMntConstants.METRIC.VM_AVERAGE_MEMORY_USAGE);

    /**
     * The only property metric. Its raw value per machine is read back from each DTO's data
     * mapping under this metric's name.
     */
    private static final List<VmwareMntConstants.METRIC> PROPERTY_METRICS = CollectionUtils.arl(
            VmwareMntConstants.METRIC.VM_GUEST_DISK_FREE_SPACE);

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareMonitoringHostDataCollectionOperation hostOperation;

    public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
        try {
            Map<String, String> vidByMorId = new LinkedHashMap<>();
            gr.read(() -> {
                for (String vid : request.getSourceVids()) {
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vid);
                    // Templates never enter the map, so they get no points and fall into none of
                    // the three bands. The same is true of vids for which no machine is found.
                    if (vm != null && !vm.getVmTemplate()) {
                        vidByMorId.put(vm.getMorId(), vid);
                    }
                }
            });
            // This one MorId list, in request order, drives both the performance query and the
            // property collection.
            List<String> morIds = new ArrayList<>(vidByMorId.keySet());
            Map<String, Map<VmwareMntConstants.METRIC, Double>> values = vmwareMonitoringDao.queryAverages(request.getPerfMgr(),
                    request.getCountersIdMap(), morIds, VmwareConstants.EXTERNAL_VM, PERFORMANCE_METRICS, request.getFrequency());
            Map<String, Object> disksByVid = new HashMap<>();
            for (MonitoringCollectedDataDto dto : processCollectDataForPropertyCounterTypes(request.getDiscoveryItem(), request.getSi(), morIds,
                    vidByMorId, PROPERTY_METRICS, request.getFrequency())) {
                // Keyed by the DTO's source vid so it can be matched with the entry values below.
                // The stored value is whatever the mapping holds under the metric's name, and a
                // later DTO for the same vid replaces an earlier one.
                disksByVid.put(dto.getSourceVid(), dto.getDataMapping().get(VmwareMntConstants.METRIC.VM_GUEST_DISK_FREE_SPACE.name()));
            }

            List<MonitoringCollectedData> result = new ArrayList<>();
            long unavailable = 0;
            long normal = 0;
            long high = 0;
            for (Map.Entry<String, String> entry : vidByMorId.entrySet()) {
                Map<VmwareMntConstants.METRIC, Double> vmValues = values.get(entry.getKey());
                // A machine without performance values counts as unavailable, and its disk data is
                // then not used either.
                if (vmValues == null) {
                    unavailable++;
                    continue;
                }
                String vid = entry.getValue();
                double cpuPercent = VmwareMonitoringHostDataCollectionOperation.percent(vmValues.get(VmwareMntConstants.METRIC.VM_AVERAGE_CPU_USAGE));
                double memoryPercent = VmwareMonitoringHostDataCollectionOperation.percent(vmValues.get(VmwareMntConstants.METRIC.VM_AVERAGE_MEMORY_USAGE));
                result.add(VmwareMonitoringHostDataCollectionOperation.point(vid, request.getStartTime(),
                        MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE, cpuPercent, null));
                result.add(VmwareMonitoringHostDataCollectionOperation.point(vid, request.getStartTime(),
                        MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE, memoryPercent, null));
                Object disks = disksByVid.get(vid);
                // Anything other than a GuestDiskInfo array, including null, yields no disk point.
                // The machine still gets its CPU and memory points and its band.
                if (disks instanceof GuestDiskInfo[]) {
                    long capacity = 0;
                    long free = 0;
                    for (GuestDiskInfo disk : (GuestDiskInfo[]) disks) {
                        // The capacity and free space of all guest disks are summed, so the point
                        // covers the whole machine, not one disk.
                        capacity += disk.getCapacity();
                        free += disk.getFreeSpace();
                    }
                    // Skipped when the total is zero, so there is no division by zero. For
                    // example, capacity 200 and free 50 give 150 × 10000 / 200 = 7500, which
                    // becomes 75.0, and value1 is 150 / 1024 = 0.
                    if (capacity > 0) {
                        result.add(VmwareMonitoringHostDataCollectionOperation.point(vid, request.getStartTime(),
                                MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE, Math.round((capacity - free) * 10000.0 / capacity) / 100.0,
                                (capacity - free) / 1024));
                    }
                }
                // Only CPU and memory decide the band; disk usage has no effect on it.
                if (cpuPercent >= VmwareMonitoringHostDataCollectionOperation.HIGH_USAGE_PERCENT
                        || memoryPercent >= VmwareMonitoringHostDataCollectionOperation.HIGH_USAGE_PERCENT) {
                    high++;
                } else {
                    normal++;
                }
            }
            // The values are stored as the unavailable, normal and high counts, in the same order
            // as the host and datastore usage summaries.
            hostOperation.saveSummary(InventoryTypeService.toVid(request.getDiscoveryItem()), MonitoringMetricSummary.REPORT_TYPE.VM_USAGE,
                    unavailable, normal, high);
            return result;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
