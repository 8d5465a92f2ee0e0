/*
 * Details of a run-script step: the script path, where it runs, and how to reach that target,
 * through a credential vid or a username and password held here as plain strings.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetailsDto {

    public enum TARGET_TYPE {
        THIS_SERVER, REMOTE_WINDOWS_SERVER, REMOTE_LINUX_SERVER, VMWARE_VM, HYPERV_VM, EC2_INSTANCE
    }

    private String credentialVid;
    private String password;
    private String scriptPath;
    /**
     * Boxed, so it may be null.
     */
    private Integer sshPort;
    private String targetIpHostname;
    private TARGET_TYPE targetType;
    private String targetVid;
    private String username;
}
