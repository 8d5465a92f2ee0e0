package com.company.product.api.services.job.management.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetailsDto {
    private String credentialVid;
    private String password;
    private String scriptPath;
    private String sshPort;
    private String targetIpHostname;
    private String targetType;
    private String targetVid;
    private String username;
}
