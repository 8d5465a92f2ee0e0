/*
 * Describes a transporter appliance on Nutanix for the transporter views. The VM, cluster, storage
 * container and network each come as a Long id with a name, followed by the IP and DNS setup and
 * the SSH login.
 */
package com.company.product.api.hypervisors.nutanix.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where a transporter appliance was deployed on a Nutanix cluster and how its network was set up, as the transporter
 * views show it. The password is only shown as set or not.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NutanixDeploymentInfoDto {

    /**
     * UNKNOWN covers a state that none of the other three constants match.
     */
    public enum POWER_STATE {ON, OFF, SUSPENDED, UNKNOWN}

    public enum IP_CONFIGURATION_MODE {DHCP, STATIC}

    public enum DNS_CONFIGURATION_MODE {DHCP, STATIC}

    private Long vmId;
    private String vmName;
    private POWER_STATE vmPowerState;
    private Long clusterId;
    private String clusterName;
    private Long storageContainerId;
    private String storageContainerName;
    private Long networkId;
    private String networkName;
    /**
     * In STATIC mode the address, mask and gateway below apply.
     */
    private IP_CONFIGURATION_MODE ipConfigurationMode;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;
    /**
     * In STATIC mode the primary and secondary DNS below apply.
     */
    private DNS_CONFIGURATION_MODE dnsConfigurationMode;
    private String primaryDns;
    private String secondaryDns;
    private Boolean wasInfoDownloaded;
    private String username;
    private String password;
    private Integer sshPort;
}
