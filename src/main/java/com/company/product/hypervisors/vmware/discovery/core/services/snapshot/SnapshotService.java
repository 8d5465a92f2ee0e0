/*
 * Opens a connection to the host described in the request, starts a snapshot task on the machine
 * named by its morId and blocks until the task ends. A task that ends in any state other than
 * success raises a warning and returns false. Any thrown error, including a failure to connect,
 * comes back as a SnapshotServiceException. The connection is opened and closed inside each call,
 * so no state is kept between calls.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot;

import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Takes snapshots of machines that need not be stored, such as replicas, on the server the request
 * names.
 */
@Service("VmwareSnapshotService")
public class SnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * False when the server could not take the snapshot.
     */
    public boolean create(CreateSnapshotRequest request) throws SnapshotServiceException {
        // The try-with-resources closes the server connection on every path, including after the
        // task result has been read.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(request.getHostInfo())) {
            Task task = VmwareUtils.createVm(request.getVmMorId(), si)
                    .createSnapshot_Task(request.getSnapshotName(), request.getSnapshotDescription(), false, false);
            // waitForTask blocks until the task finishes. The result is compared with "success"
            // ignoring case, so an "error" result gives false rather than an exception.
            boolean created = "success".equalsIgnoreCase(task.waitForTask());
            if (!created) {
                alerter.l7warn("vmware.services.vm.snapshot.create.failed", request.getVmMorId(), VmwareUtils.getTaskFailureReason(task));
            }
            return created;
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions reach the caller wrapped, with
            // the original kept as the cause.
            throw new SnapshotServiceException(t);
        }
    }
}
