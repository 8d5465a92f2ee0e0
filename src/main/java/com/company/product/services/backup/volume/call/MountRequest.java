package com.company.product.services.backup.volume.call;

/**
 * Connection details for mounting. Setters return this for chaining. If they are not set,
 * encrypted is false and sshPort is 0.
 */
public class MountRequest {
    private String host;

    private String keyMaterial; // private key material that can be used to connect to the VM

    // when encryption is true, we do not mount the LVM but the cryptsetup device
    private boolean encrypted;
    private String userName;
    private int sshPort;


    public String getHost() {
        return host;
    }

    public MountRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public MountRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public MountRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public MountRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public int getSshPort() {
        return sshPort;
    }

    public MountRequest setSshPort(int sshPort) {
        this.sshPort = sshPort;
        return this;
    }
}
