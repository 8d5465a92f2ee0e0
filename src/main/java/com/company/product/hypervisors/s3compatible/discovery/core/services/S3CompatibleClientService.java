/*
 * Checks an endpoint by reading its X.509 certificate and copying the certificate's details into a
 * ConnectS3CompatibleResponseDto marked available. The request is used only for its endpoint, for
 * the lookup, and for its name, in one error message. Any failure is reduced to its root cause and
 * rethrown as an S3CompatibleClientServiceException whose localized message depends on that cause.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInvalidEndpointException;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.hypervisors.s3compatible.discovery.core.call.ConnectRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleClientServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.net.HttpUtils;

import java.security.cert.X509Certificate;

import org.springframework.stereotype.Service;

/**
 * Service that retrieves the certificate details of an S3Compatible endpoint.
 * Service methods do not use transactions.
 */
@Service
public class S3CompatibleClientService {

    public ConnectS3CompatibleResponseDto connect(ConnectRequest request) throws S3CompatibleClientServiceException {
        try {
            X509Certificate cert = CertificateUtils.getCertificate(request.getEndpoint());
            ConnectS3CompatibleResponseDto response = new ConnectS3CompatibleResponseDto();
            // A null certificate is signalled by a throw inside the try, so it reaches the catch
            // block below and is mapped to the connect-failure message.
            if (cert == null) {
                throw new S3CompatibleInvalidEndpointException();
            }
            // The pinned key and the SHA-256 fingerprint both come from the same certificate, and
            // they are set on the response after the certificate fields.
            String pinnedKey = CertificateUtils.getPinnedKey(cert);
            String fingerPrint = HttpUtils.getFingerprintSha256(cert);
            // The version is stored as text, so an X.509 v3 certificate gives "3".
            response.setValidFrom(cert.getNotBefore()).setValidTo(cert.getNotAfter())
                    .setSignature(cert.getSignature()).setIssuedBy(cert.getIssuerDN().getName())
                    .setIssuedFor(cert.getSubjectDN().getName()).setSignatureAlgorithmId(cert.getSigAlgOID())
                    .setPublicKey(cert.getPublicKey().getEncoded()).setVersionNumber(String.valueOf(cert.getVersion()))
                    .setCertificateSignatureAlgorithm(cert.getSigAlgName());
            response.setFingerprint(fingerPrint).setPinnedKey(pinnedKey)
                    .setAvailable(true);
            return response;
        } catch (Throwable t) {
            // The checks run in order and the first match wins, so a connection root cause always
            // gets the connection message. A cause that no check matches falls through to the
            // generic message, which carries the cause's description.
            Throwable rootCause = Utils.getRootCause(t);
            if (Utils.isConnectionException(rootCause)) { // connection exception
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.event.di.update.failed.internet.connection", request.getName()));
            } else if (rootCause instanceof S3CompatibleInvalidEndpointException) {
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.services.inventory.connect.fail"));
            } else if (S3CompatibleUtils.isNotAuthorizedException(rootCause)) { // wrong credentials
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.event.di.update.failed.credentials.incorrect"));
            } else if (S3CompatibleUtils.isInsufficientPermissionsException(rootCause)) { // insufficient permissions
                throw new S3CompatibleClientServiceException(Lang.get("s3compatible.event.di.update.failed.insufficient.permissions"));
            } else { // unrecognized exception
                throw new S3CompatibleClientServiceException(Lang.get("notification.error63.text", Utils.getDescription(rootCause)));
            }
        }
    }

}
