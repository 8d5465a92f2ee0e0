/*
 * Interface of direct host and VM operations, each taking its own request bean and returning its
 * own response bean, so changing one call's fields leaves the others untouched. It also inherits
 * the operations of SupportsVolatileObjectProcessing. The VM calls and snapshot calls form
 * matching sets: a snapshot made with createVmSnapshot is reverted with revertVmFromSnapshot and
 * removed with destroySnapshot. A network made with createNetwork is removed with destroyNetwork,
 * since no other call here undoes either.
 */
package com.company.product.api.plugin.plugins.vcloud.management;

import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;

/**
 * Direct operations on the hosts and VMs behind the plugin. Failures come back in the responses.
 */
public interface EsxManagementService extends SupportsVolatileObjectProcessing {

    /**
     * The response has separate supported and success flags. Both are primitives that read false
     * if never set, so a response without success set also reports unsupported.
     */
    CheckSshResponse checkSshSupport(CheckSshRequest request);

    PowerOffVmResponse powerOffVm(PowerOffVmRequest request);

    PowerOnVmResponse powerOnVm(PowerOnVmRequest request);

    DestroyVmResponse destroyVm(DestroyVmRequest request);

    /**
     * The request names the VM by its morId together with the host connection and the snapshot
     * name.
     */
    CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request);

    RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request);

    DestroySnapshotResponse destroySnapshot(DestroySnapshotRequest request);

    /**
     * Takes a TargetHostInfo through its request rather than the plain host info, so the call also
     * carries the target container's type and identifier.
     */
    CreateNetworkResponse createNetwork(CreateNetworkRequest request);

    DestroyNetworkResponse destroyNetwork(DestroyNetworkRequest request);
}
