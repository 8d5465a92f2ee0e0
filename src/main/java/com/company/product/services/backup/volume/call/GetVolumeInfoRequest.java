/*
 * Names the cloud, and the instance by id rather than as an Ec2Instance object. Both setters store
 * the value as given, including null, and return this for chaining.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

public class GetVolumeInfoRequest {
    private AwsEc2Cloud cloud;
    private String instanceId;

    public AwsEc2Cloud getCloud() {
        return cloud;
    }

    public GetVolumeInfoRequest setCloud(AwsEc2Cloud cloud) {
        this.cloud = cloud;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public GetVolumeInfoRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

}
