/*
 * Holds what deleting repository volumes needs: the cloud and instance, SSH connection details,
 * the OS path and whether the repository is encrypted. Unlike the creation request, it has no
 * storage or progress fields. Setters store values without checks and return this for chaining.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;

public class DeleteRepositoryVolumesRequest {
    private AwsEc2Cloud cloud;
    private Ec2Instance instance;
    /**
     * The host is kept separately from the instance; this class does not derive one from the
     * other.
     */
    private String host;
    private String keyMaterial; // private key material that can be used to connect to the VM
    private String osPath; //internal path to the disk, if it is volume over LVM, this will be a regular folder
    /**
     * Only a flag; unlike the creation request, no password is carried.
     */
    private boolean encrypted;
    private String userName;
    /**
     * Defaults to 0 when never set, since the field is an int.
     */
    private int sshPort;

    public AwsEc2Cloud getCloud() {
        return cloud;
    }

    public DeleteRepositoryVolumesRequest setCloud(AwsEc2Cloud cloud) {
        this.cloud = cloud;
        return this;
    }

    public Ec2Instance getInstance() {
        return instance;
    }

    public DeleteRepositoryVolumesRequest setInstance(Ec2Instance instance) {
        this.instance = instance;
        return this;
    }

    public String getHost() {
        return host;
    }

    public DeleteRepositoryVolumesRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public DeleteRepositoryVolumesRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public String getOsPath() {
        return osPath;
    }

    public DeleteRepositoryVolumesRequest setOsPath(String osPath) {
        this.osPath = osPath;
        return this;
    }

    /**
     * Placed before its getter, but it returns this like the other setters, so it can sit anywhere
     * in a chain.
     */
    public DeleteRepositoryVolumesRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getUserName() {
        return userName;
    }

    public DeleteRepositoryVolumesRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public int getSshPort() {
        return sshPort;
    }

    public DeleteRepositoryVolumesRequest setSshPort(int sshPort) {
        this.sshPort = sshPort;
        return this;
    }


}
