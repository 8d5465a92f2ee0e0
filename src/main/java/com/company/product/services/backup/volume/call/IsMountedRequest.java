/*
 * Carries the host, SSH connection details and an encryption flag for a mount-state check. It
 * names no cloud or instance, so the target is reached only through the host. Setters return this
 * for chaining.
 */
package com.company.product.services.backup.volume.call;

public class IsMountedRequest {
    private String host;
    private String keyMaterial;
    /**
     * Defaults to false if never set.
     */
    private boolean encrypted;
    private String userName;
    /**
     * Reads 0 when never set, because the field is a primitive int.
     */
    private int sshPort;

    public String getHost() {
        return host;
    }

    public IsMountedRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    public IsMountedRequest setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public IsMountedRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public IsMountedRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public int getSshPort() {
        return sshPort;
    }

    public IsMountedRequest setSshPort(int sshPort) {
        this.sshPort = sshPort;
        return this;
    }

}
