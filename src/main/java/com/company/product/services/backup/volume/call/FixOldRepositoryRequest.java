/*
 * Carries only SSH connection details: host, key material, user name and port. It has no cloud,
 * instance or storage fields, and its setters return this for chaining.
 */
package com.company.product.services.backup.volume.call;

public class FixOldRepositoryRequest {
    private String host;
    private String keyMaterial; // private key material that can be used to connect to the VM
    private String userName;
    /**
     * An unset port reads as 0, since the field is a primitive int and no default is assigned.
     */
    private int sshPort;

    public String getHost() {
        return host;
    }

    public FixOldRepositoryRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public FixOldRepositoryRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public FixOldRepositoryRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public int getSshPort() {
        return sshPort;
    }

    public FixOldRepositoryRequest setSshPort(int sshPort) {
        this.sshPort = sshPort;
        return this;
    }

}
