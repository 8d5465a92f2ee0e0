/*
 * Parameter holder describing a physical discovery item to create: its name, type, host and the
 * settings used to connect to it. Each setter returns the same instance so calls can be chained,
 * and nothing here validates or defaults a field, so any field left unset reads back as null.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

public class CreatePhysicalDiscoveryItemRequest {

    private String name;
    private PhysicalDiscoveryItem.TYPE type;
    private String host;

    private String username;
    private String password;
    /**
     * Boxed so that null can mean no port was given; callers must check for null before unboxing.
     */
    private Integer sshPort;
    /**
     * Refers to a stored credential by vid, next to the inline username and password; this class
     * does not check which of the two a caller fills.
     */
    private String credentialVid;
    /**
     * A Boolean object rather than a primitive, so null stays distinct from false; unboxing it
     * while unset throws.
     */
    private Boolean useExistingAgent;
    private String proxyTransporterVid;

    public String getName() {
        return name;
    }

    public CreatePhysicalDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public PhysicalDiscoveryItem.TYPE getType() {
        return type;
    }

    public CreatePhysicalDiscoveryItemRequest setType(PhysicalDiscoveryItem.TYPE type) {
        this.type = type;
        return this;
    }

    public String getHost() {
        return host;
    }

    public CreatePhysicalDiscoveryItemRequest setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreatePhysicalDiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreatePhysicalDiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public CreatePhysicalDiscoveryItemRequest setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public String getCredentialVid() {
        return credentialVid;
    }

    public CreatePhysicalDiscoveryItemRequest setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    public Boolean getUseExistingAgent() {
        return useExistingAgent;
    }

    public CreatePhysicalDiscoveryItemRequest setUseExistingAgent(Boolean useExistingAgent) {
        this.useExistingAgent = useExistingAgent;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    /**
     * UpdatePhysicalDiscoveryItemRequest overrides this pair and keeps the value in its own field,
     * so on that subclass this field stays unset.
     */
    public CreatePhysicalDiscoveryItemRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }
}
