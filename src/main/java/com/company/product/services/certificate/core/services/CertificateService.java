/*
 * Stores, changes, checks and deletes certificate records through the generic resolver, and wraps
 * any Throwable from each public method in CertificateServiceException. create builds a new entity
 * from the request and stamps both times with the current time. update loads the record by id and
 * overwrites its name and description, but keeps the stored bytes and password when the request
 * leaves them null. canRemove asks each hypervisor discovery integration from the locator about
 * the certificate, and reports it removable only when none of them answered.
 */
package com.company.product.services.certificate.core.services;

import com.company.product.services.certificate.core.call.CreateCertificateRequest;
import com.company.product.services.certificate.core.call.UpdateCertificateRequest;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Creates new certificate
     */
    public Certificate create(CreateCertificateRequest request) throws CertificateServiceException {
        try {
            // The added and updated stamps come from two separate getCurrentDatetime calls.
            Certificate certificate =
                    new Certificate()
                            .setName(request.getName())
                            .setPassword(request.getPassword())
                            .setCertificate(request.getCertificate())
                            .setDescription(request.getDescription())
                            .setAdded(DatetimeUtils.getCurrentDatetime())
                            .setUpdated(DatetimeUtils.getCurrentDatetime());

            // The object that was saved is the one returned, and the facade reads the new id from
            // it.
            gr.save(certificate);

            return certificate;

        }
        catch (Throwable t) {
            // Catching Throwable turns runtime exceptions and Errors into the checked service
            // exception as well.
            throw new CertificateServiceException(t);
        }
    }

    /**
     * Updates existing certificate
     */
    public Certificate update(UpdateCertificateRequest request) throws CertificateServiceException {
        try {
            // Name and description are always overwritten, with null too, while bytes and password
            // below change only when supplied.
            Certificate certificate = gr
                    .get(Certificate.class, request.getId())
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            // Null bytes keep the stored certificate; the facade sends null when there is no new
            // file and no new password.
            if (request.getCertificate() != null)
                certificate.setCertificate(request.getCertificate());

            // Null keeps the stored password; the facade sends null when the client echoed the
            // placeholder it was given.
            if (request.getPassword() != null)
                certificate.setPassword(request.getPassword());

            gr.save(certificate);

            return certificate;

        }
        catch (Throwable t) {
            throw new CertificateServiceException(t);
        }
    }

    /**
     * Checks if certificate can be removed
     */
    public OperationCheckResponse canRemove(Certificate certificate) throws CertificateServiceException {
        try {
            // Each entry is the blocking list from one integration that answered.
            List<List<? extends Identifiable>> blockingItems = new ArrayList<>();

            Collection<HypervisorDiscoveryIntegration> integrations =
                integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class).getIntegrations();
            for (HypervisorDiscoveryIntegration integration : integrations) {
                OperationCheckResponse checkResponse = integration.canRemove(certificate);
                // A null response counts as no objection; a non-null one adds its blocking list.
                if (checkResponse != null)
                    blockingItems.add(checkResponse.getBlockingItems());
            }

            // Only the first list is passed on, the owning job is null, and the flag is true only
            // when no integration answered. Example: one integration returns null and another
            // returns a list with one VM, so the result carries that list and the flag false.
            return new OperationCheckResponse(blockingItems.size() > 0 ? blockingItems.get(0) : null, null, blockingItems.isEmpty());

        }
        catch (Throwable t) {
            throw new CertificateServiceException(t);
        }
    }

    /**
     * Removes certificate
     */
    public void remove(Certificate certificate) throws CertificateServiceException {
        try {
            gr.remove(certificate);
        }
        catch (Throwable t) {
            throw new CertificateServiceException(t);
        }
    }
}
