/*
 * Bundles discovered AWS resources by kind, one list per type from regions to buckets, plus a
 * separate list of EC2 instances whose address changed. newEmpty gives a context whose twelve main
 * lists are empty ArrayLists. mergeFrom appends another context's lists onto these, and toMap
 * turns them into id sets keyed by type constant. Getters hand out the live lists and setters
 * store the given list itself, so changes made through either show in the context. Setters return
 * this for chaining.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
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
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AwsDiscoveryContext {

    private List<Region> regions;
    private List<Ec2Instance> ec2Instances;
    private List<Volume> volumes;
    private List<Vpc> vpcs;
    private List<Subnet> subnets;
    private List<AvailabilityZone> availabilityZones;
    private List<SecurityGroup> securityGroups;
    private List<NetworkInterface> networkInterfaces;
    private List<KeyPair> keyPairs;
    /**
     * Exported under the AWS_AMI key by toMap.
     */
    private List<Ami> replicaAmis;
    private List<Tag> tags;
    private List<Bucket> buckets;
    /**
     * Not set by newEmpty, not copied by mergeFrom and not part of toMap. It stays null until
     * setAddressChangedEc2Instances is called.
     */
    private List<Ec2Instance> addressChangedEc2Instances;

    /**
     * Each list gets its own new ArrayList, so contexts built here share no lists and can safely
     * be the target of mergeFrom.
     */
    public static AwsDiscoveryContext newEmpty() {

        return new AwsDiscoveryContext().setRegions(new ArrayList<>())
                                        .setEc2Instances(new ArrayList<>())
                                        .setVolumes(new ArrayList<>())
                                        .setVpcs(new ArrayList<>())
                                        .setSubnets(new ArrayList<>())
                                        .setAvailabilityZones(new ArrayList<>())
                                        .setSecurityGroups(new ArrayList<>())
                                        .setNetworkInterfaces(new ArrayList<>())
                                        .setKeyPairs(new ArrayList<>())
                                        .setReplicaAmis(new ArrayList<>())
                                        .setTags(new ArrayList<>())
                                        .setBuckets(new ArrayList<>());
    }

    /**
     * For each of the twelve main lists, appends every element of the given context onto this
     * context's list. Duplicates are kept, so merging the same context twice doubles its entries.
     * A null list on either side throws NullPointerException, which a context from newEmpty
     * avoids. The argument's lists are only read.
     */
    public void mergeFrom(final AwsDiscoveryContext context) {

        this.getRegions().addAll(context.getRegions());
        this.getEc2Instances().addAll(context.getEc2Instances());
        this.getVolumes().addAll(context.getVolumes());
        this.getVpcs().addAll(context.getVpcs());
        this.getSubnets().addAll(context.getSubnets());
        this.getAvailabilityZones().addAll(context.getAvailabilityZones());
        this.getSecurityGroups().addAll(context.getSecurityGroups());
        this.getNetworkInterfaces().addAll(context.getNetworkInterfaces());
        this.getKeyPairs().addAll(context.getKeyPairs());
        this.getReplicaAmis().addAll(context.getReplicaAmis());
        this.getTags().addAll(context.getTags());
        this.getBuckets().addAll(context.getBuckets());
    }

    /**
     * Adds one entry per non-null list, keyed by its type constant, with the elements' ids
     * collected into a set. A null list adds no key, while an empty list adds a key with an empty
     * set. Example: volumes with ids 5, 5 and 7 give AWS_VOLUME mapped to {5, 7}.
     */
    public Map<HasTypeId, Set<Long>> toMap() {

        // LinkedHashMap keeps keys in the order they are put below, from key pairs first to
        // regions last, so callers iterate the types in that fixed order.
        final Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);

        if (this.keyPairs != null) {
            map.put(AwsConstants.TYPE.AWS_KEY_PAIR, this.keyPairs.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.networkInterfaces != null) {
            map.put(AwsConstants.TYPE.AWS_NETWORK_INTERFACE, this.networkInterfaces.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.volumes != null) {
            map.put(AwsConstants.TYPE.AWS_VOLUME, this.volumes.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.ec2Instances != null) {
            map.put(AwsConstants.TYPE.AWS_EC2INSTANCE, this.ec2Instances.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.subnets != null) {
            map.put(AwsConstants.TYPE.AWS_SUBNET, this.subnets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.vpcs != null) {
            map.put(AwsConstants.TYPE.AWS_VPC, this.vpcs.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.availabilityZones != null) {
            map.put(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, this.availabilityZones.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.securityGroups != null) {
            map.put(AwsConstants.TYPE.AWS_SECURITY_GROUP, this.securityGroups.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.replicaAmis != null) {
            map.put(AwsConstants.TYPE.AWS_AMI, this.replicaAmis.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.tags != null) {
            map.put(AwsConstants.TYPE.AWS_TAG, this.tags.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        if (this.buckets != null) {
            map.put(AwsConstants.TYPE.AWS_BUCKET, this.buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        // Regions are added last, so they come last when the map is iterated.
        if (this.regions != null) {
            map.put(AwsConstants.TYPE.AWS_REGION, this.regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }

        return map;
    }

    /**
     * Returns the live list, not a copy, so mergeFrom and callers add straight into it.
     */
    public List<Region> getRegions() {
        return this.regions;
    }

    public List<Ec2Instance> getEc2Instances() {
        return this.ec2Instances;
    }

    public List<Volume> getVolumes() {
        return this.volumes;
    }

    public List<Vpc> getVpcs() {
        return this.vpcs;
    }

    public List<Subnet> getSubnets() {
        return this.subnets;
    }

    public List<AvailabilityZone> getAvailabilityZones() {
        return this.availabilityZones;
    }

    public List<SecurityGroup> getSecurityGroups() {
        return this.securityGroups;
    }

    public List<NetworkInterface> getNetworkInterfaces() {
        return this.networkInterfaces;
    }

    public List<KeyPair> getKeyPairs() {
        return this.keyPairs;
    }

    public List<Ami> getReplicaAmis() {
        return this.replicaAmis;
    }

    public List<Tag> getTags() {
        return this.tags;
    }

    public List<Bucket> getBuckets() {
        return this.buckets;
    }

    /**
     * Returns null unless setAddressChangedEc2Instances was called, because no other method fills
     * this list.
     */
    public List<Ec2Instance> getAddressChangedEc2Instances() {
        return this.addressChangedEc2Instances;
    }

    /**
     * Stores the caller's list itself, so later changes to it by the caller show in this context.
     * Like every setter here, it returns this for chaining.
     */
    public AwsDiscoveryContext setRegions(final List<Region> regions) {
        this.regions = regions;
        return this;
    }

    public AwsDiscoveryContext setEc2Instances(final List<Ec2Instance> ec2Instances) {
        this.ec2Instances = ec2Instances;
        return this;
    }

    public AwsDiscoveryContext setVolumes(final List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }

    public AwsDiscoveryContext setVpcs(final List<Vpc> vpcs) {
        this.vpcs = vpcs;
        return this;
    }

    public AwsDiscoveryContext setSubnets(final List<Subnet> subnets) {
        this.subnets = subnets;
        return this;
    }

    public AwsDiscoveryContext setAvailabilityZones(final List<AvailabilityZone> availabilityZones) {
        this.availabilityZones = availabilityZones;
        return this;
    }

    public AwsDiscoveryContext setSecurityGroups(final List<SecurityGroup> securityGroups) {
        this.securityGroups = securityGroups;
        return this;
    }

    public AwsDiscoveryContext setNetworkInterfaces(final List<NetworkInterface> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
        return this;
    }

    public AwsDiscoveryContext setKeyPairs(final List<KeyPair> keyPairs) {
        this.keyPairs = keyPairs;
        return this;
    }

    public AwsDiscoveryContext setReplicaAmis(final List<Ami> replicaAmis) {
        this.replicaAmis = replicaAmis;
        return this;
    }

    public AwsDiscoveryContext setTags(final List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public AwsDiscoveryContext setBuckets(final List<Bucket> buckets) {
        this.buckets = buckets;
        return this;
    }

    /**
     * The only method that fills addressChangedEc2Instances.
     */
    public AwsDiscoveryContext setAddressChangedEc2Instances(final List<Ec2Instance> addressChangedEc2Instances) {
        this.addressChangedEc2Instances = addressChangedEc2Instances;
        return this;
    }
}
