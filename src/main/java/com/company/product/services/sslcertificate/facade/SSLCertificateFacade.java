/*
 * Exposes SSL certificate management as a remoting API: each method checks a Spring Security
 * permission, delegates to SslCertificateService and adapts the result for the caller. Reads of
 * the current and intermediate certificate pass through toDto, which adds days to expiry and the
 * server time, and wrap any failure in SSLCertificateManagementException. installNewCertificate
 * hands the uploaded files to the service as an asynchronous request. getInstallState and
 * dismissState then let the caller follow that install and clear its state.
 */
package com.company.product.services.sslcertificate.facade;

import com.company.product.api.services.sslcertificate.SSLCertificateManagement;
import com.company.product.api.services.sslcertificate.SSLCertificateManagementException;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.thymeleaf.util.StringUtils;

@Service
@RemotingApiAction(SSLCertificateManagement.class)
public class SSLCertificateFacade implements SSLCertificateManagement {
    /**
     * Sole collaborator; every public method delegates to this service.
     */
    @Autowired
    private SslCertificateService sslCertificateService;

    /**
     * Needs only the view permission, while the other methods need the manage permission. Catching
     * Throwable means any error, including one raised while toDto builds the DTO, reaches the
     * caller as SSLCertificateManagementException.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION")
    public SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException {
        try {
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
            return toDto(response);
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    public SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException {
        try {
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslIntermediateCertificate();
            // A missing response is returned to the caller as null instead of going into toDto,
            // which reads the response's dates.
            if (response == null) {
                return null;
            }
            return toDto(response);
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    public void installNewCertificate(@N String privateKeyPassword, File[] files) throws SSLCertificateManagementException {
        // Checked outside the try, so this exception reaches the caller unwrapped and no uploaded
        // files are deleted.
        if (files == null || files.length < 2) {
            throw new IllegalArgumentException("At least private key and certificate files must be uploaded");
        }
        try {
            // The array order is fixed: index 0 is the private key, 1 the certificate and the
            // optional 2 the intermediate; any further entries are not passed to the service.
            File privateKeyFile = files[0];
            File certificateFile = files[1];
            File intermediateFile = files.length > 2 ? files[2] : null;
            InstallSslCertificateRequest request = new InstallSslCertificateRequest(privateKeyFile, StringUtils.trim(privateKeyPassword), certificateFile, intermediateFile);
            // Marks the request to run asynchronously; install progress and failure are reported
            // separately by getInstallState.
            request.setAsync(true);
            sslCertificateService.installSslCertificate(request);
        } catch (Exception e) {
            // On failure every uploaded file is deleted, including extra ones beyond index 2;
            // deleteQuietly ignores null entries and deletion errors.
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
            throw new SSLCertificateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    public void dismissState() throws SSLCertificateManagementException {
        sslCertificateService.dismissState();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    public InstallStateDto getInstallState() {
        // The service's state is mapped by DtoHelperService.convertTo onto InstallStateDto.STATE,
        // and the failure reason is copied as is.
        InstallState state = sslCertificateService.getInstallState();
        return new InstallStateDto()
                .setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState()))
                .setFailureReason(state.getFailureReason());
    }

    private SSLCertificateDto toDto(GetSslCertificateResponse response) {
        // Days to expiry is the DatetimeUtils day difference from now to notAfter plus one, so a
        // difference of 29 gives expireDays 30. serverTime is read separately while the DTO is
        // built.
        long expireDays = DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1L;
        return new SSLCertificateDto()
                .setIssuedBy(response.getIssuedBy())
                .setIssuedTo(response.getIssuedTo())
                .setSerialNumber(response.getSerialNumber())
                .setNotBefore(response.getNotBefore())
                .setNotAfter(response.getNotAfter())
                .setExpireDays(expireDays)
                .setServerTime(DatetimeUtils.getCurrentDatetime());
    }
}
