/*
 * A mutable, chained-setter record of one host: its address, login, agent key and fingerprint, and
 * its ports. The SMB service reads the user name and password from it to log in.
 */
package com.company.product.services.deploy.smb.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A host reached over SMB, and the agent on it: the agent listens on port, and answers with the
 * pre-shared key and the certificate fingerprint it was installed with. sshPort serves Linux hosts.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostInfo {
    private String host;
    private String username;
    private String password;
    private byte[] key;
    private byte[] fingerprint;
    private Integer port;
    private Integer sshPort;

    public HostInfo() {
    }

    public HostInfo(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    /**
     * Leaves out the password, the key and the fingerprint, so they are not printed.
     */
    @Override
    public String toString() {
        return "HostInfo{host=" + host + ", username=" + username + ", port=" + port + '}';
    }
}
