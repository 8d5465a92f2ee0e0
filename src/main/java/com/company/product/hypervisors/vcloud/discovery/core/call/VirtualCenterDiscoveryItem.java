/*
 * Mutable, chainable description of one virtual center: name, host, credentials, instanceUuid,
 * vcloudUuid and an enabled flag. Each setter returns this, and every field starts null. Instances
 * are listed by the create, update, refresh and get-virtual-centers requests and responses in this
 * package.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.util.VcloudUtils;

public class VirtualCenterDiscoveryItem {
    private String name, host, username, password, instanceUuid, vcloudUuid;
    /**
     * Boxed, so an unset flag is null rather than false, and unboxing it directly throws
     * NullPointerException.
     */
    private Boolean enabled;

    public String getName() {
        return name;
    }

    public VirtualCenterDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    /**
     * Derives the result by passing the stored host through VcloudUtils.getHost, leaving the host
     * field unchanged. It reads through getHost() rather than the field, so a subclass that
     * overrides getHost also changes this value.
     */
    public String getShortHostName() {
        return VcloudUtils.getHost(getHost());
    }

    public VirtualCenterDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VirtualCenterDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VirtualCenterDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public VirtualCenterDiscoveryItem setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public String getVcloudUuid() {
        return vcloudUuid;
    }

    public VirtualCenterDiscoveryItem setVcloudUuid(String vcloudUuid) {
        this.vcloudUuid = vcloudUuid;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public VirtualCenterDiscoveryItem setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
