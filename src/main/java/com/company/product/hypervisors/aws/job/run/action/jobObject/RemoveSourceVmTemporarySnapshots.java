/*
 * Gives the base class the two AWS-specific values it needs to remove the source VM's temporary
 * snapshots. The volatile object type is always AWS EC2 instance snapshot. The identifier is the
 * plugin identifier of the source EC2 instance.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    // Members

	public static final String BEAN_NAME = "AwsRemoveSourceVmTemporarySnapshots";

    // Overriding Methods

    @Override
    protected HasTypeId getSnapshotVolatileObjectType(Identifiable sourceItem) {
        // The same type is returned whatever the source item is.
        return AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT;
    }

    @Override
    protected String getSourceVolatileObjectIdentifier(Identifiable sourceItem) {
        // The cast requires the source item to be an Ec2Instance; any other type throws
        // ClassCastException.
        return ((Ec2Instance)sourceItem).getPluginIdentifier();
    }
}
