/*
 * Fallback service integration registered as a Spring service, which reports no storage snapshot
 * capability. It lists no device types, and both support queries answer notSupported, whether
 * asked for a single VM or for a job's VMs. Removal reporting and the mapping hooks do nothing,
 * and no run counts as all-template. extractSourceVmVid passes its list through untouched.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DefaultStorageSnapshotServiceIntegration implements StorageSnapshotServiceIntegration {
    @Override
    public List<CommonConstants.StorageSnapshotDeviceType> getDeviceTypeSupported() {
        // The list is immutable and empty, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm) {
        return GetSupportedStorageSnapshotResponse.notSupported();
    }

    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job job, List<String> vids) {
        return GetSupportedStorageSnapshotResponse.notSupported();
    }

    @Override
    public void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String vid) {
        // nothing to do
    }

    @Override
    public void scanMapping(DiscoveryItem item) {
    }

    @Override
    public void removeMapping(DiscoveryItem item) {
    }

    @Override
    public boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        // With false, a run is never treated as made only of template source VMs.
        return false;
    }

    @Override
    public List<String> extractSourceVmVid(List<String> vids) {
        // Returns the same list instance, not a filtered copy, and null input gives null back.
        return vids;
    }
}
