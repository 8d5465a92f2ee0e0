/*
 * Input of RtsItemRecoveryManagement.createAgentSession; all fields are references, including the
 * Integer and Boolean ones, so any may stay null.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Connects an agent to a machine, by its inventory id or its address, with the given credential.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAgentRequest {
    private String vid;
    private String ipAddress;
    private Integer port;
    private CredentialDto credential;
    private Boolean sourceWindows;
    private Boolean createSnapshot;
    /**
     * Same enum type as CreateRequestDto.appType.
     */
    private ApiConstants.RECOVERY_APP_TYPE appType;
}
