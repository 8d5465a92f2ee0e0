/*
 * Extends the session recovery request with application credentials, namely a client id, a tenant
 * id, and a secret or a certificate with its password, plus an untyped teams parameter object.
 */
package com.company.product.api.plugin.features.olr.office365.call;

import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers Microsoft 365 items to a mailbox, site or team, with the credentials of the account.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class Office365OlrRecoveryRequest extends SessionRecoveryRequest {
    private String clientId;
    private String tenantId;
    /**
     * Excluded from the generated toString, so printing or logging the request leaves out the
     * secret; the certificate bytes and the certificate password below are excluded the same way.
     */
    @ToString.Exclude
    private String clientSecret;
    @ToString.Exclude
    private byte[] certificate;
    @ToString.Exclude
    private String certificatePassword;
    /**
     * Typed as Object, so any parameter shape is accepted, and code reading it must cast it to the
     * type it expects.
     */
    private Object teamsRecoveryParameters;

    public Office365OlrRecoveryRequest(String sessionUuid, RecoveryType recoveryType, OverwriteBehaviour overwriteBehaviour, List<String> items,
                                       String target, String clientId, String tenantId, String clientSecret, String username, String password,
                                       byte[] certificate, String certificatePassword, Object teamsRecoveryParameters) {
        // Passes null for two superclass parameters, so those inherited values are always null for
        // this request type.
        super(sessionUuid, recoveryType, overwriteBehaviour, items, target, null, username, password, null);
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
        this.teamsRecoveryParameters = teamsRecoveryParameters;
    }
}
