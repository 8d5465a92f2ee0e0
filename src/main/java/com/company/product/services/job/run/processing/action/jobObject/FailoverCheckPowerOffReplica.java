/*
 * Stops a real-time replica failover while the replica VM is not powered off. For
 * REAL_TIME_REPLICA_FAILOVER jobs the action reattaches the source object. When the object has a
 * source VID, it asks the hypervisor, inside a resolver read closure, for that VM's live power
 * state. Any state other than powered off raises an error alarm and throws, and the run method
 * turns the throw into a failed response. An object with no source VID passes without a check.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailoverCheckPowerOffReplica.BEAN_NAME)
@Scope("prototype")
public class FailoverCheckPowerOffReplica extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailoverCheckPowerOffReplicate";

    private static final Set<Job.TYPE>
            SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // A null source VID skips the power check entirely, and the action succeeds.
            if (sourceObject.getSourceVid() != null) {
                checkReplicaVmPowerOn(sourceObject);
            }
        } catch (Exception e) {
            // Every exception ends here, including the one thrown for a running replica. The
            // failed response is built without the exception attached.
            e.printStackTrace();
            return RunJobObjectActionResponse.failed();
        }
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Runs the lookups inside gr.readAndReturn, so both the inventory item and its reattached
     * discovery item are read within that call. The Boolean it returns is not used.
     */
    private void checkReplicaVmPowerOn(final SourceObject sourceObject) throws Exception {
        gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine replicateItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                // The discovery item is converted to plugin host info. A hypervisor service is
                // built from that info to read the VM's runtime by its managed object id.
                VmwareDiscoveryItem replicateDi = gr.reattach(replicateItem.getDiscoveryItem());
                VmwareHypervisorHostInfo replicateHostInfo = vmwarePluginDtoHelperService.toPluginType(replicateDi);
                VmwareService vmwareService = new VmwareService(replicateHostInfo);
                // Only POWERED_OFF passes; both POWERED_ON and SUSPENDED trigger the alarm and the
                // exception.
                if (Vm.newObject(replicateItem.getMorId(), vmwareService).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF) {
                    BasicEvent event = new EventRtrf2(replicateItem.getName());
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                    throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf2.replica.power.on.text"));
                }
                // The unchecked cast is there to fit the closure's generic return type.
                return (T) Boolean.TRUE;
            }
        });
    }
}
