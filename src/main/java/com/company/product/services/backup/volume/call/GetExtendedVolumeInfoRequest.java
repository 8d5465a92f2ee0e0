/*
 * Combines the cloud and instance id, as in the plain volume-info request, with a host, key
 * material and an encryption flag. A caller can therefore name the instance by id and also give
 * SSH access details. Unlike most requests here, it has no user name or port fields. Setters
 * return this for chaining.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

public class GetExtendedVolumeInfoRequest {
    private AwsEc2Cloud cloud;
    private String instanceId;
    private String host;
    private String keyMaterial;
    /**
     * Defaults to false when the setter is never called.
     */
    private boolean encrypted;

    public AwsEc2Cloud getCloud() {
        return cloud;
    }

    public GetExtendedVolumeInfoRequest setCloud(AwsEc2Cloud cloud) {
        this.cloud = cloud;
        return this;
    }

    public String getHost() {
        return host;
    }

    public GetExtendedVolumeInfoRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public GetExtendedVolumeInfoRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public GetExtendedVolumeInfoRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public GetExtendedVolumeInfoRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

}
