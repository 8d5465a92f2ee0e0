/*
 * For replication jobs, copies the source EC2 instance's identity, region, key pair, network
 * placement, instance type and security groups into the OriginalInfo of the AMI named by the
 * source object's target vid. All values are read from the instance and applied to the AMI inside
 * one gr.write block. If either the source instance or the AMI cannot be found, nothing is written
 * and the action still succeeds. Any thrown error becomes a failure that cannot be retried.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Moves original info from source instance to target ami
 */
@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "AwsApplyOriginalInfoToTargetObject";

    /**
     * Turns the instance's key pair name into a KeyPair entity, looked up within the instance's
     * region.
     */
    @Autowired
    private KeyPairService keyPairService;
    
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

            // original info can be missing if source instance doesn't exist anymore
            final Ec2Instance sourceInstance = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // A missing source instance is not a failure: the action falls through to a succeeded
            // response and leaves the AMI untouched.
            if (sourceInstance != null) {
                gr.write(() -> {
                    // The instance was fetched outside the write block, so it is reattached here
                    // before its region, subnet, key pair and security groups are read.
                    Ec2Instance localSourceInstance = gr.reattach(sourceInstance);

                    // create, if needed, and fill original info
                    String originalVid = InventoryTypeService.toVid(localSourceInstance);
                    String originalName = localSourceInstance.getName();
                    String originalLuVid = InventoryTypeService.toVid(localSourceInstance.getRegion());

                    KeyPair keyPair = keyPairService.getByRegionAndKeyName(localSourceInstance.getRegion(), localSourceInstance.getKeyPairName());
                    // A key pair name with no matching KeyPair in the region leaves the key pair
                    // vid null instead of failing.
                    String originalKeyPairVid = keyPair != null ? InventoryTypeService.toVid(keyPair) : null;

                    String originalSubnetVid = InventoryTypeService.toVid(localSourceInstance.getSubnet());
                    // The zone is kept only for instances without a subnet; for example, an
                    // instance in a subnet stores the subnet's vid and a null zone, while one
                    // without a subnet stores its availability zone's vid.
                    String originalAvailabilityZoneVid = localSourceInstance.getSubnet() == null
                            ? InventoryTypeService.toVid(localSourceInstance.getAvailabilityZone())
                            : null;

                    String originalInstanceType = localSourceInstance.getInstanceType();

                    // Each security group contributes one vid in iteration order, and
                    // CommonUtils.getItemString joins the list into a single string before it is
                    // stored.
                    List<String> originalSecurityGroupVids = new ArrayList<>();
                    for (SecurityGroup sg : localSourceInstance.getSecurityGroups()) {
                        originalSecurityGroupVids.add(InventoryTypeService.toVid(sg));
                    }

                    // save original info to ami
                    Ami ami = InventoryUtils.get(gr, sourceObject.getTargetVid());
                    if (ami != null) {
                        // OriginalInfo is created on first use; an existing one is reused, and
                        // every field set below is overwritten, with null where a value was not
                        // found.
                        if (ami.getOriginalInfo() == null) {
                            ami.setOriginalInfo(new OriginalInfo());
                        }
                        ami.getOriginalInfo()
                                .setVid(originalVid)
                                .setName(originalName)
                                .setLuVid(originalLuVid)
                                .setKeyPairVid(originalKeyPairVid)
                                .setSubnetVid(originalSubnetVid)
                                .setAvailabilityZoneVid(originalAvailabilityZoneVid)
                                .setInstanceType(originalInstanceType)
                                .setSecurityGroupVids(CommonUtils.getItemString(originalSecurityGroupVids));
                        gr.save(ami);
                    }
                });
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Errors from lookups or from the write block are all reported as non-retryable
            // failures.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

}
