/*
 * Carries the inputs for creating repository volumes on an EC2 instance: the cloud and instance to
 * act on, SSH connection details (host, user name, port, key material), the OS path, storage
 * settings for size, chunk size, volume type and encryption, and a progress listener. Each setter
 * returns this, so a request is built by chaining calls. Nothing is checked or defaulted here:
 * unset numbers stay zero and unset references stay null.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

public class CreateRepositoryVolumesRequest {

    private AwsEc2Cloud cloud;
    private Ec2Instance instance;
    private String host;
    private String keyMaterial; // private key material that can be used to connect to the VM
    private String osPath;

    // storage fields - used for the creation
    private long storageSize; // in bytes
    /**
     * Stored apart from storageSize; this class does not check that it is non-zero or that it
     * divides the storage size.
     */
    private long chunkSize; // in bytes
    private String volumeType;
    /**
     * The password field is kept separately and is neither cleared nor checked when this flag is
     * false.
     */
    private boolean encrypted;
    private String encryptionPassword;

    // progress for the volume creation
    private ProgressListener progressListener;
    private String userName;
    /**
     * A primitive int, so an unset port reads as 0 rather than null, and callers cannot tell it
     * apart from an explicit zero.
     */
    private int sshPort;

    public String getHost() {
        return host;
    }

    /**
     * Like every setter in this class, it stores the value as given and returns the same request
     * so calls can be chained.
     */
    public CreateRepositoryVolumesRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public Ec2Instance getInstance() {
        return instance;
    }

    public CreateRepositoryVolumesRequest setInstance(Ec2Instance instance) {
        this.instance = instance;
        return this;
    }

    public String getOsPath() {
        return osPath;
    }

    public CreateRepositoryVolumesRequest setOsPath(String osPath) {
        this.osPath = osPath;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public CreateRepositoryVolumesRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public CreateRepositoryVolumesRequest setStorageSize(long storageSize) {
        this.storageSize = storageSize;
        return this;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public CreateRepositoryVolumesRequest setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public CreateRepositoryVolumesRequest setVolumeType(String volumeType) {
        this.volumeType = volumeType;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public CreateRepositoryVolumesRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    /**
     * The password is held as a plain String for as long as this request object lives.
     */
    public CreateRepositoryVolumesRequest setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
        return this;
    }

    public AwsEc2Cloud getCloud() {
        return cloud;
    }

    public CreateRepositoryVolumesRequest setCloud(AwsEc2Cloud cloud) {
        this.cloud = cloud;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CreateRepositoryVolumesRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public CreateRepositoryVolumesRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }


    public int getSshPort() {
        return sshPort;
    }

    public CreateRepositoryVolumesRequest setSshPort(int sshPort) {
        this.sshPort = sshPort;
        return this;
    }

}
