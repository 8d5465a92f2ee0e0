/*
 * Flat view model of a transporter's virtual machine and where it runs: each inventory object
 * (cluster, ESX host, datastore, network) appears as a numeric id paired with a display name.
 * These are followed by the guest network settings, the login and the SSH port. The three nested
 * enums type the power state and the two DHCP-or-static choices, and Lombok builds chained
 * accessors.
 */
package com.company.product.api.hypervisors.vmware.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a VMware transporter is deployed and how its machine is configured, as the transporter views show it. The
 * password is only a placeholder telling that one is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareDeploymentInfoDto {

    public enum POWER_STATE {ON, OFF, SUSPENDED, UNKNOWN}

    public enum IP_CONFIGURATION_MODE {DHCP, STATIC}

    public enum DNS_CONFIGURATION_MODE {DHCP, STATIC}

    private Long vmId;
    private String vmVid;
    private String vmName;
    private POWER_STATE vmPowerState;
    private Long clusterId;
    private String clusterName;
    private Long esxHostId;
    private String esxHostName;
    private Long datastoreId;
    private String datastoreName;
    private Long networkId;
    private String networkName;
    private IP_CONFIGURATION_MODE ipConfigurationMode;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;
    private DNS_CONFIGURATION_MODE dnsConfigurationMode;
    private String primaryDns;
    private String secondaryDns;
    private Boolean wasInfoDownloaded;
    private String username;
    private String password;
    private Integer sshPort;
}
