/*
 * Contract for job- and VM-level storage snapshot decisions: which device types are supported,
 * whether a VM or a job's source VMs can use a storage snapshot, reporting of removed snapshot
 * objects, discovery mapping hooks, and template checks on a job run.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;

import java.util.List;

public interface StorageSnapshotServiceIntegration {

    List<CommonConstants.StorageSnapshotDeviceType> getDeviceTypeSupported();

    GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm);

    GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job job, @N List<String> sourceVms);

    void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String id);

    void scanMapping(DiscoveryItem item);

    void removeMapping(DiscoveryItem item);

    boolean isAllSourceVmTemplate(JobRunContext jobRunContext);

    /**
     * The default implementation returns the given list unchanged.
     */
    List<String> extractSourceVmVid(List<String> sourceVms);

}
