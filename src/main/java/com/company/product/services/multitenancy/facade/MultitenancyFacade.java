/*
 * Serves the remote-API calls that a remote tenant installation makes to the MSP. Each check
 * rebuilds a ConnectToRemoteTenantRequest from the caller's username, password, tenant UUID and
 * installation UUID, and MultitenancyService judges it. The result is copied into the outgoing DTO
 * together with the configured console listening port. A PEM copy of the MSP certificate, the
 * recorded installation and the MSP's own details are added only when the check succeeds. Removal
 * requests are matched on the caller's installation UUID against the one stored on the tenant, and
 * any Throwable leaves as MultitenancyManagementException.
 */
package com.company.product.services.multitenancy.facade;

import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.CheckRemoteTenantAuthorizationResponse;
import com.company.product.services.multitenancy.core.call.ConnectToRemoteTenantRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.util.configuration.ConfigurationInfoService;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The MSP's answers to its remote tenants. The callers are standalone installations that are not
 * logged in here, so every method checks the credentials of the request itself.
 */
@Service
@RemotingApiAction(MultitenancyManagement.class)
public class MultitenancyFacade implements MultitenancyManagement {

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @Autowired
    private SslCertificateService sslCertificateService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto dto = new CheckRemoteTenantAuthorizationResponseDto();
            // Only the result, reason and port are returned; no certificate is attached even when
            // the check passes.
            fill(dto, check(request));
            return dto;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request)
            throws MultitenancyManagementException {
        try {
            CheckRemoteTenantAuthorizationResponseDto dto = new CheckRemoteTenantAuthorizationResponseDto();
            CheckRemoteTenantAuthorizationResponse response = check(request);
            fill(dto, response);
            // On a failed check the certificate fields are left unset, so the caller gets only the
            // result, reason and port.
            if (response.isOK()) {
                addCertificate(dto);
            }
            return dto;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Besides the check, records the remote tenant's installation and returns the UUID it is known
     * by from now on.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException {
        try {
            GetMspInfoResponse dto = new GetMspInfoResponse();
            CheckRemoteTenantAuthorizationResponse response = check(request);
            fill(dto, response);
            // Nothing is recorded for a rejected caller; the certificate is built before the save,
            // so a certificate failure also leaves the installation unrecorded.
            if (response.isOK()) {
                addCertificate(dto);
                // The UUID handed back is the one returned by the service after saving, not
                // necessarily the one the caller sent.
                String stUuid = multitenancyService.saveRemoteTenantInfo(request.getStUuid(), response.getTenantId());
                // The port appears both here and at the top level set by fill; each place reads
                // the same setting separately.
                dto.setMspInfo(new GetMspInfoResponse.MspDetails()
                        .setName(brandingResolver.getFullProductName())
                        .setUuid(configurationInfoService.getProductInstallationUuid())
                        .setStUuid(stUuid)
                        .setListeningPort(getListeningPort()));
            }
            return dto;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    /**
     * Forgets the installation of a remote tenant whose credentials check out and that is the
     * one recorded for the tenant.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void askRemoveRemoteTenant(AskRemoveRemoteTenant request) throws MultitenancyManagementException {
        try {
            // The tenant is looked up by the request's UUID; a missing tenant, a tenant with no
            // remote info, a null installation UUID or a different one all make the call return
            // quietly with no error.
            Tenant tenant = gr.getByUuid(Tenant.class, request.getTenantUuid());
            if (tenant != null && tenant.getRemoteTenantInfo() != null
                    && request.getStUuid() != null && request.getStUuid().equals(tenant.getRemoteTenantInfo().getStUuid())) {
                // The live connection is dropped before the stored remote info is reverted.
                remoteTenantConnectionInfoService.disconnectRemoteTenant(tenant.getUuid(), false);
                multitenancyService.revertRemoteTenantInfo(tenant.getId(), null);
            }
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }

    private CheckRemoteTenantAuthorizationResponse check(CheckRemoteTenantAuthorizationRequest request) {
        // A fresh request is built so only these four caller fields reach the service.
        return multitenancyService.checkUserAuthentication(new ConnectToRemoteTenantRequest()
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setTenantUuid(request.getTenantUuid())
                .setStUuid(request.getStUuid()));
    }

    private void fill(AbstractConnectionResponse dto, CheckRemoteTenantAuthorizationResponse response) {
        // The result is mapped by constant name between two enums; a name missing from the DTO
        // enum makes valueOf throw IllegalArgumentException, which the calling methods wrap.
        dto.setResult(AbstractConnectionResponse.RESULT.valueOf(response.getResult().name()))
                .setReason(response.getReason())
                .setListeningPort(getListeningPort());
    }

    private void addCertificate(AbstractConnectionResponse dto) throws Exception {
        X509Certificate certificate = sslCertificateService.getMspSslCertificate();
        // Commons Codec's chunked Base64 breaks the DER bytes into 76-character lines, each ending
        // in CRLF, so the footer starts on its own line after the last chunk.
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + new String(Base64.encodeBase64(certificate.getEncoded(), true), StandardCharsets.US_ASCII)
                + "-----END CERTIFICATE-----\n";
        // The flag tells the caller a certificate is present; it is set only on this path.
        dto.setCertificate(pem).setGetCertificateOK(true);
    }

    private int getListeningPort() {
        // Falls back to 6702 when the setting has no value.
        return settingsService.getIntegerValue(SettingsConstants.SYSTEM_MSP_CONSOLE_LISTENING_PORT, 6702);
    }
}
