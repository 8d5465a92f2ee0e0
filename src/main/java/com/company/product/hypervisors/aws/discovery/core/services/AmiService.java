/*
 * Manages AMI records holding a replica's savepoints, both in the inventory and in EC2. Lookups go
 * by replica UUID, failover target VID or region. Record removal takes every AMI that shares the
 * given AMI's replica UUID. Savepoint cleanup builds an EC2 client from the credentials of the
 * discovery item that owns the AMI's region. It then treats each savepoint's name as an image id,
 * deregisters that image and deletes its EBS snapshots, counting an image that no longer exists as
 * removed. removeSavepoints stops at the first savepoint it cannot clean up and saves the AMI
 * without the ones it did remove.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DeregisterImageRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.Image;
import com.company.product.hypervisors.aws.discovery.core.exception.AmiServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AmiService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public Ami getByReplicaUuid(String replicaUuid) throws AmiServiceException {
        try {
            return gr.getSingleByAttribute(Ami.class, null, "replicaUuid", replicaUuid);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    public Ami getByFailoverTargetVid(String instanceVid) throws AmiServiceException {
        try {
            return gr.getSingleByAttribute(Ami.class, null, "failoverTargetVid", instanceVid);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }
    
    public List<Ami> getByRegion(Region region) throws AmiServiceException {
        try {
            return gr.getMultipleByAttribute(Ami.class, null, "region", region);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Reattaching first gives an instance whose savepoint collection can be changed and saved. The
     * transaction rolls back on any Throwable, including the ones that are then wrapped.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void addSavepoint(Ami ami, Savepoint savepoint) throws AmiServiceException {
        try {
            ami = gr.reattach(ami);
            ami.getSavepoints().add(savepoint);
            gr.save(ami);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Results of removeSavepoint are ignored here, so a failed deregistration or snapshot deletion
     * neither stops later savepoints nor raises an error. Inventory records are left untouched.
     */
    public void destroyAmi(Ami ami) throws AmiServiceException {
        try {
            AmazonEC2 ec2 = getAmazonEC2(ami);
            for (Savepoint savepoint : getSavepoints(ami)) {
                removeSavepoint(ec2, savepoint.getName());
            }
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Removes every AMI with the same replica UUID, not just the one passed in. The now flag
     * chooses gr.removeAndFlush over gr.remove.
     */
    public void remove(Ami ami, boolean now) throws AmiServiceException {
        try {
            List<Ami> amiListToRemove = gr.getMultipleByAttribute(Ami.class, null, "replicaUuid", ami.getReplicaUuid());
            if (now) {
                gr.removeAndFlush(amiListToRemove);
            } else {
                gr.remove(amiListToRemove);
            }
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Only savepoints that are attached to this AMI and whose UUID appears in the given list are
     * processed; UUIDs in the list that are not on the AMI are ignored. The returned UUIDs are
     * those actually removed, in the AMI's savepoint order.
     */
    public List<String> removeSavepoints(Ami ami, List<Savepoint> savepoints) throws AmiServiceException {
        try {
            List<String> removedUuids = new ArrayList<>(savepoints.size());
            AmazonEC2 ec2 = getAmazonEC2(ami);

            Set<String> candidateUuids = savepoints.stream()
                                                   .map(Savepoint::getUuid)
                                                   .collect(Collectors.toSet());

            List<Savepoint> amiSavepoints = getSavepoints(ami);
            for (Iterator<Savepoint> iterator = amiSavepoints.iterator(); iterator.hasNext(); ) {
                Savepoint sp = iterator.next();

                if (! candidateUuids.contains(sp.getUuid())) {
                    continue;
                }

                // The first failure ends the loop, leaving later candidates both in EC2 and on the
                // AMI. For example, with candidates A, B and C where B fails, only A's UUID is
                // returned, and B and C stay.
                if (! removeSavepoint(ec2, sp.getName())) {
                    break;
                }

                removedUuids.add(sp.getUuid());

                // Removing through the iterator drops the savepoint from the list written back
                // below without a ConcurrentModificationException.
                iterator.remove();
            }

            // The AMI is saved even when nothing was removed, for instance when the first
            // candidate fails.
            ami.setSavepoints(amiSavepoints);
            gr.save(ami);

            return removedUuids;
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * Returns true when the image was found and all its snapshots were deleted, or when the image
     * does not exist. Returns false when a snapshot deletion or the lookup itself failed. A failed
     * deregistration is only logged and does not change the result.
     */
    private boolean removeSavepoint(AmazonEC2 ec2, String imageId) {
        try {
            alerter.l7info("aws.services.job.execution.savepoint.remove", imageId);
            DescribeImagesResult describeImagesResult = ec2.describeImages(new DescribeImagesRequest().withImageIds(imageId));
            if (describeImagesResult.getImages().size() > 0) {
                Image target = describeImagesResult.getImages().get(0);
                // Snapshot ids are read from the single image description taken before
                // deregistering. Mappings without EBS or without a snapshot id are skipped.
                List<String> snapshots = target.getBlockDeviceMappings().stream().filter(val -> val.getEbs() != null && val.getEbs().getSnapshotId() != null).map(val -> val.getEbs().getSnapshotId()).collect(Collectors.toList());
                try {
                    ec2.deregisterImage(new DeregisterImageRequest(imageId));
                    alerter.l7info("aws.services.job.execution.savepoint.deregister.success", imageId);
                } catch (AmazonClientException t) {
                    alerter.error(t);
                    alerter.l7warn("aws.services.job.execution.savepoint.deregister.failed", imageId);
                }

                boolean success = true;
                for (String snapshot : snapshots) {
                    try {
                        ec2.deleteSnapshot(new DeleteSnapshotRequest(snapshot));
                        alerter.l7info("aws.services.job.execution.savepoint.remove.snapshot.success", snapshot);
                    } catch (AmazonClientException ex) {
                        alerter.l7warn("aws.services.job.execution.savepoint.remove.snapshot.failed", snapshot);
                        success = false;
                    }
                }
                return success;
            } else {
                // No image with this id means there is nothing to clean up, so this counts as
                // success.
                alerter.l7warn("aws.services.job.execution.savepoint.no.ami", imageId);
                return true;
            }

        } catch (Throwable t) {
            // A not-found error from EC2 is likewise treated as success; any other error is logged
            // and reported as failure.
            if (AwsUtils.isAmiNotFoundException(t)) {
                alerter.l7warn("aws.services.job.execution.savepoint.no.ami.exception", imageId);
                return true;
            } else {
                alerter.error(t);
                return false;
            }
        }
    }

    /**
     * True when discovery in EC2 finds at least one savepoint for the AMI's replica UUID, whatever
     * the inventory holds.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean exists(Ami ami) throws AmiServiceException {
        try {
            AmazonEC2 ec2 = getAmazonEC2(ami);
            return ! DiscoveryUtils.discoverSavepoints(ec2, ami.getReplicaUuid(), alerter).isEmpty();
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }

    /**
     * The closure reattaches the AMI and follows it to its region and that region's discovery item
     * to read the access key pair. The region's UUID is passed as the region for the client.
     */
    private AmazonEC2 getAmazonEC2(final Ami ami) throws Exception {
        return (AmazonEC2) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Ami innerAmi = gr.reattach(ami);
                Region region = innerAmi.getRegion();
                AwsDiscoveryItem di = region.getDiscoveryItem();
                return (T) AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
            }
        });
    }

    /**
     * Savepoints are queried by the AMI's id attribute rather than read through the Ami object's
     * own collection.
     */
    private List<Savepoint> getSavepoints(Ami ami) throws Exception {
        return gr.getMultipleByAttribute(Savepoint.class, null, "amiId", ami.getId());
    }

    /**
     * Sums the capacity of every virtual disk of every savepoint, in KB. For example, one
     * savepoint with disks of 100 and 200 KB plus another with a 50 KB disk gives 350. Unlike the
     * other methods, failures here are not wrapped.
     */
    @Transactional(readOnly = true)
    public long getUsedSpaceInKb(Ami ami) {
        ami = gr.reattach(ami);
        long usedSpace = 0;
        for (Savepoint sp : ami.getSavepoints()) {
            for (Disk disk : sp.getVirtualDisks()) {
                usedSpace += disk.getCapacityInKb();
            }
        }
        return usedSpace;
    }
    
    /**
     * Counts the AMIs of a region, passing the region alias restriction to the count.
     */
    public int countDescendantsByRegion(Region region) throws AmiServiceException {
        try {
            return gr.getInstanceCount(Ami.class, 
              Restriction.withAlias("region"),
              "region", region);
        } catch (Throwable t) {
            throw new AmiServiceException(t);
        }
    }
}
