/*
 * Refreshes one EC2 instance and its related records by comparing freshly discovered data with
 * what is already stored. updateInstance holds LOCK_TAG and, inside the closure given to
 * writeAndReturn, reattaches the discovery item and builds a snapshot of stored records with
 * createInitialContext. It then hands both contexts to DiscoveryUtils.compare. The insert side is
 * saved through saveData; the update side is detached, except for the instance, which is saved
 * again if it already existed. The incoming context must hold its instance at index 0, and callers
 * such as AccountInstanceOperation check that there is exactly one.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.AvailabilityZoneServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SecurityGroupServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.SubnetServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.TagServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsComparedContext;
import com.company.product.hypervisors.aws.discovery.core.util.AwsDiscoveryContext;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAwsEc2InstanceRefreshOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    protected RegionService regionService;

    @Autowired
    protected AvailabilityZoneService availabilityZoneService;

    @Autowired
    protected SubnetService subnetService;

    @Autowired
    protected Ec2InstanceService ec2InstanceService;

    @Autowired
    protected SecurityGroupService securityGroupService;

    @Autowired
    private TagService tagService;

    @Autowired
    private AmazonS3Service amazonS3Service;

    /**
     * Static, so it is shared by every subclass and every instance of them: refreshes and tag
     * creation that take it run one at a time in this process.
     */
    private static final Object LOCK_TAG = new Object();

    protected Ec2Instance updateInstance(
        AwsDiscoveryItem di, String regionUuid, AwsDiscoveryContext context) throws Exception {
        // Final copies let the anonymous closure below read the parameters.
        final AwsDiscoveryItem finalDi = di;
        final AwsDiscoveryContext finalContext = context;
        final String finalRegionUuid = regionUuid;
        Ec2Instance ec2Instance;
        // Held until the write commits, so tags saved here are visible to the next lookup.
        synchronized (LOCK_TAG) {
        ec2Instance = this.gr.writeAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                // The reattached item, not finalDi, is what the region lookup in
                // createInitialContext receives.
                AwsDiscoveryItem localDi = gr.reattach(finalDi);
                AwsDiscoveryContext initialContext
                    = createInitialContext(finalContext, localDi, finalRegionUuid);

                // Discovered data goes first and the stored snapshot second. The result is split
                // into an insert context and an update context, which the following steps consume.
                AwsComparedContext comparedContext = DiscoveryUtils.compare(
                    finalContext, initialContext);

                // Records found only in the discovered data are saved before anything is detached.
                saveData(comparedContext.getInsertContext());

                // Related records on the update side are detached. The instance list is not part
                // of that, so the instance can still be saved below.
                detachUnnecessaryData(comparedContext.getUpdateContext());
                Ec2Instance ec2Instance;
                // Exactly one instance on the update side means it was already stored. Otherwise
                // the first instance of the insert side, already saved by saveData, is returned.
                // If neither side holds one, get(0) throws IndexOutOfBoundsException.
                if (comparedContext.getUpdateContext().getEc2Instances().size() == 1) {
                    ec2Instance = comparedContext.getUpdateContext().getEc2Instances().get(0);
                    gr.save(ec2Instance);
                } else {
                    ec2Instance = comparedContext.getInsertContext().getEc2Instances().get(0);
                }
                return (T) ec2Instance;
            }
        });
        }
        return ec2Instance;
    }

    /**
     * Builds a snapshot of stored records related to the discovered instance at index 0 of
     * context, for comparison. Zone, region and buckets are always looked up, and the subnet and
     * its VPC only when the instance has a subnet. Volumes, network interfaces, tags and the
     * instance itself appear only when an instance with the same UUID is already stored. Key pairs
     * and replica AMIs are always empty lists.
     */
    protected AwsDiscoveryContext createInitialContext(
        AwsDiscoveryContext context, AwsDiscoveryItem di, String regionUuid)
        throws AvailabilityZoneServiceException, RegionServiceException, SubnetServiceException,
        Ec2InstanceServiceException, SecurityGroupServiceException, AmazonS3BucketServiceException {
        List<Region> regions = new ArrayList<>();
        List<AvailabilityZone> availabilityZones = new ArrayList<>();
        List<SecurityGroup> securityGroups = new ArrayList<>();
        List<Ec2Instance> ec2Instances = new ArrayList<>();
        List<Vpc> vpcs = new ArrayList<>();
        List<Subnet> subnets = new ArrayList<>();
        List<Volume> volumes = new ArrayList<>();
        List<NetworkInterface> networkInterfaces = new ArrayList<>();
        List<KeyPair> keyPairs = new ArrayList<>();
        List<Ami> replicaAmis = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        Ec2Instance ec2Instance = context.getEc2Instances().get(0);
        // Requires the discovered instance to have an availability zone; a null zone throws
        // NullPointerException here.
        AvailabilityZone availabilityZone
            = availabilityZoneService.getByUuid(ec2Instance.getAvailabilityZone().getUuid());
        if (ec2Instance.getSubnet() != null) {
            Subnet subnet = subnetService.getByUuid(ec2Instance.getSubnet().getUuid());
            subnets.add(subnet);
            vpcs.add(subnet.getVpc());
        }
        // Null when this instance UUID has never been stored, which leaves the snapshot's
        // ec2Instances list empty.
        Ec2Instance oldEc2Instance = ec2InstanceService.getByUuid(ec2Instance.getUuid());
        Region region = regionService.get(di, regionUuid);
        regions.add(region);
        availabilityZones.add(availabilityZone);
        List<Bucket> buckets = amazonS3Service.getByRegion(region);
        if (oldEc2Instance != null) {
            // Copied into new lists so the snapshot's lists are separate from the stored
            // instance's collections; the elements themselves are shared.
            volumes = new ArrayList<>(oldEc2Instance.getVolumes());
            networkInterfaces = new ArrayList<>(oldEc2Instance.getNetworkInterfaces());
            tags = new ArrayList<>(oldEc2Instance.getTags());
            ec2Instances.add(oldEc2Instance);
        }
        // Only security groups already stored are put in the snapshot; unknown ones are left out.
        for (SecurityGroup securityGroup : ec2Instance.getSecurityGroups()) {
            SecurityGroup existingSg = securityGroupService.getByUuid(securityGroup.getUuid());
            if (existingSg != null) {
                securityGroups.add(existingSg);
            }
        }
        AwsDiscoveryContext initialContext = new AwsDiscoveryContext()
            .setRegions(regions)
            .setEc2Instances(ec2Instances)
            .setVolumes(volumes)
            .setVpcs(vpcs)
            .setSubnets(subnets)
            .setAvailabilityZones(availabilityZones)
            .setSecurityGroups(securityGroups)
            .setNetworkInterfaces(networkInterfaces)
            .setKeyPairs(keyPairs)
            .setReplicaAmis(replicaAmis)
            .setTags(tags)
            .setBuckets(buckets);
        return initialContext;
    }

    /**
     * Tags are handled first, and through saveNewTagsWithLocking rather than a plain save, so a
     * new tag whose UUID is already stored reuses that stored row.
     */
    private void saveData(AwsDiscoveryContext context) {
        saveNewTagsWithLocking(context.getTags());
        gr.save(context.getSecurityGroups());
        gr.save(context.getEc2Instances());
        gr.save(context.getVolumes());
        gr.save(context.getNetworkInterfaces());
    }

    /**
     * Detaches every related list of the update context except its instances, which updateInstance
     * may still save.
     */
    private void detachUnnecessaryData(AwsDiscoveryContext context) {
        gr.detach(context.getAvailabilityZones());
        gr.detach(context.getRegions());
        gr.detach(context.getTags());

        gr.detach(context.getVpcs());
        gr.detach(context.getSubnets());
        gr.detach(context.getSecurityGroups());
        gr.detach(context.getVolumes());
        gr.detach(context.getNetworkInterfaces());
    }

    /**
     * Only tags without an id are considered. For each one, a stored tag with the same UUID is
     * reused if found; otherwise the tag is saved. The resulting id is written back onto the tag.
     * Example: a tag with a null id whose UUID is already stored just takes that stored id and is
     * not saved again.
     */
    private void saveNewTagsWithLocking(List<Tag> tags) {
        for (Tag tag : tags) {
            if (tag.getId() == null) {
                // Java monitors are reentrant, so when this runs under updateInstance, which
                // already holds LOCK_TAG, the block is entered at once. The lock still covers the
                // lookup and the save as one step.
                synchronized (LOCK_TAG) {
                    Tag innerTag = null;
                    try {
                        innerTag = tagService.getByUuid(tag.getUuid());
                    } catch (TagServiceException e) {
                        // A failed lookup leaves innerTag null, so the tag is then saved as if it
                        // were new.
                        e.printStackTrace();
                    }
                    if (innerTag == null) {
                        innerTag = gr.save(tag);
                    }
                    tag.setId(innerTag.getId());
                }
            }
        }
    }
}
