/*
 * Supplies the vCloud answers to the shared licensing integration: which licensing properties
 * govern creating jobs and inventory, that allocation is counted per VM, and which VMs and hosts a
 * job touches. getJobObjectSourceInfo walks each job object, expands vApps into their child VMs,
 * and looks each VM up in inventory. For each VM found, it collects the licensed unit identifiers
 * and the host, keeping one entry per host id. The collected values are returned together as a
 * JobObjectSourceInfoResponse.
 */
package com.company.product.hypervisors.vcloud.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VcloudLicensingIntegration extends AbstractSharedLicensingIntegration {
    /**
     * Maps only the two per-hypervisor property classes to their vCloud properties. Any other key
     * throws FeatureNotSupportedException, and a null key fails with NullPointerException at the
     * switch.
     */
    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS key) {
        LicensingConstants.PROPERTY result;
        switch (key) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.JOB_CAN_CREATE_VCLOUD;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                result = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + key);
        }
        return result;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.VM;
    }

    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(final Job outerJob) throws Exception {
        // Keyed by host id so that several VMs on the same host yield one JobHostInfo; only the
        // first VM seen on a host builds it.
        final Map<Long, JobHostInfo> idToHostInfo = new HashMap<>();
        final Map<String, LicensedUnitIdentifier> vmMap = new HashMap<>();
        // The loop runs in the callback given to gr.read and writes into the two maps declared
        // above, which the lambda can capture because they are effectively final.
        gr.read(() -> {
            Job job = gr.reattach(outerJob);

            // addVm and check hosts
            for (JobObject jo : job.getObjects()) {
                String sourceVid = jo.getSourceVid();
                // The vApp check comes first, so a source id it accepts is never tested as a VM;
                // ids matching neither check are ignored.
                if (VcloudJobUtils.isVapp(sourceVid)) {
                    // A vApp with no children adds nothing; otherwise each child VM is counted on
                    // its own.
                    if (jo.getChildren().size() > 0) {
                        // type is VAPP - we should add all VMs to count
                        for (ChildJobObject childJo : jo.getChildren()) {
                            String childSourceVid = childJo.getSourceVid();
                            VirtualMachine childVm = InventoryUtils.get(gr, childSourceVid);
                            // Children missing from inventory are skipped rather than failing the
                            // whole job.
                            if (childVm == null) {
                                continue;
                            }
                            addToMap(vmMap, childVm.getLicensedUnitIdentifiers());
                            Host host = childVm.getHost();
                            if (host != null && !idToHostInfo.containsKey(host.getId())) {
                                idToHostInfo.put(host.getId(), toJobHostInfo(host));
                            }
                        }
                    }
                } else if (InventoryTypeService.isVm(sourceVid)) {
                    VirtualMachine vm = InventoryUtils.get(gr, sourceVid);
                    if (vm == null) {
                        continue;
                    }
                    addToMap(vmMap, vm.getLicensedUnitIdentifiers());
                    Host host = vm.getHost();
                    if (host != null && !idToHostInfo.containsKey(host.getId())) {
                        idToHostInfo.put(host.getId(), toJobHostInfo(host));
                    }
                }
            }
        });
        // The VM list is copied from the map's values, while the host collection is the HashMap's
        // values view; the third argument is left null.
        return new JobObjectSourceInfoResponse(
                new ArrayList<>(vmMap.values()),
                idToHostInfo.values(),
                null
        );
    }

    /**
     * Builds the host's licensing entry from its licensed unit identifier, socket count and
     * updated value.
     */
    private JobHostInfo toJobHostInfo(Host host) {
        return new JobHostInfo(
                host.getLicensedUnitIdentifier(), host.getSocketCount(), host.getUpdated());
    }
}
