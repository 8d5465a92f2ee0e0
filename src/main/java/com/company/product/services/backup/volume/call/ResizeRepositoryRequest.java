/*
 * Carries the inputs for resizing a repository: cloud, instance and SSH connection details; the
 * current layout (OS path, chunk count, chunk size, volume type, capacity and free space);
 * encryption settings; a progress listener; and a flag for 64-bit EBS repository support. Setters
 * store values as given and return this, so a request is built by chaining. Nothing checks that
 * the fields agree with one another.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

public class ResizeRepositoryRequest {

    private AwsEc2Cloud cloud;
    private Ec2Instance instance;
    private String host;
    private String keyMaterial; // private key material that can be used to connect to the VM

    // in case of LVM these fields should describe the state before the resize
    private String osPath;
    /**
     * Stored as an int while chunkSize is a long; nothing here checks that chunks times chunkSize
     * matches capacity.
     */
    private int chunks; // the count of chunks
    private long chunkSize; // in bytes
    private String volumeType;

    /**
     * Kept apart from chunks and chunkSize; this class neither computes nor checks one from the
     * other.
     */
    private long capacity;
    /**
     * Not checked against capacity, so a value above capacity is stored unchanged.
     */
    private long freeSpace;

    private boolean encrypted;
    /**
     * Held as a plain String and stored whether or not encrypted is true.
     */
    private String encryptionPassword;

    // progress for the volume resize
    private ProgressListener progressListener;

    /**
     * Defaults to false when the setter is never called.
     */
    private boolean support64BitAmazonEbsRepository;
    private String userName;
    /**
     * An unset port reads as 0, since the field is a primitive int.
     */
    private int sshPort;

    public String getOsPath() {
        return osPath;
    }

    public ResizeRepositoryRequest setOsPath(String osPath) {
        this.osPath = osPath;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public ResizeRepositoryRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public ResizeRepositoryRequest setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
        return this;
    }

    public Ec2Instance getInstance() {
        return instance;
    }

    public ResizeRepositoryRequest setInstance(Ec2Instance instance) {
        this.instance = instance;
        return this;
    }

    public String getHost() {
        return host;
    }

    public ResizeRepositoryRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public ResizeRepositoryRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public ResizeRepositoryRequest setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public ResizeRepositoryRequest setVolumeType(String volumeType) {
        this.volumeType = volumeType;
        return this;
    }


    public AwsEc2Cloud getCloud() {
        return cloud;
    }

    public ResizeRepositoryRequest setCloud(AwsEc2Cloud cloud) {
        this.cloud = cloud;
        return this;
    }

    public int getChunks() {
        return chunks;
    }

    /**
     * Accepts any int, including zero or negative counts.
     */
    public ResizeRepositoryRequest setChunks(int chunks) {
        this.chunks = chunks;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public ResizeRepositoryRequest setCapacity(long capacity) {
        this.capacity = capacity;
        return this;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public ResizeRepositoryRequest setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    /**
     * May be null if never set; this class supplies no default listener.
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public ResizeRepositoryRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public boolean isSupport64BitAmazonEbsRepository() {
        return support64BitAmazonEbsRepository;
    }

    public ResizeRepositoryRequest setSupport64BitAmazonEbsRepository(boolean support64BitAmazonEbsRepository) {
        this.support64BitAmazonEbsRepository = support64BitAmazonEbsRepository;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ResizeRepositoryRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public int getSshPort() {
        return sshPort;
    }

    public ResizeRepositoryRequest setSshPort(int sshPort) {
        this.sshPort = sshPort;
        return this;
    }
}
