/*
 * Supplies Nutanix specifics to the inherited step that removes temporary snapshots of source VMs.
 * Every snapshot is typed as a Nutanix snapshot, and each source item is identified by its VM
 * plugin identifier. Prototype scope gives each lookup a new instance.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots
    extends AbstractRemoveSourceVmTemporarySnapshots
{

    public static final String BEAN_NAME = "NutanixRemoveSourceVmTemporarySnapshots";

    /**
     * The source item is ignored, and every item maps to the same Nutanix snapshot type.
     */
    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem)
    {
        return NutanixConstants.TYPE.NUTANIX_SNAPSHOT;
    }

    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem)
    {
        // The cast is unchecked, so each source item passed in must be a Nutanix VirtualMachine,
        // otherwise a ClassCastException is thrown.
        return ((VirtualMachine) sourceItem).getPluginIdentifier();
    }
}
