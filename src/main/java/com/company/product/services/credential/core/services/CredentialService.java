/*
 * Creates, updates, checks and removes stored Credential entities through the GenericResolver,
 * stamping times from DatetimeUtils. create and update copy request fields onto an entity and save
 * it. canRemove gathers whatever still references a credential from the job service, every
 * hypervisor discovery integration and the scan server service. remove deletes without running
 * that check itself. Each method wraps any Throwable, errors included, in
 * CredentialServiceException.
 */
package com.company.product.services.credential.core.services;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.call.UpdateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("UnusedDeclaration")
public class CredentialService {

    @Autowired
    private GenericResolver              gr;

    @Autowired
    private JobService                   jobService;

    @Autowired
    private IntegrationLocatorService    integrationLocatorService;

    @Autowired
    private ScanServerService            scanServerService;

    /**
     * Builds a fresh entity whose name is the username, with added and updated both set to the
     * current time.
     */
    public Credential create(CreateCredentialRequest request) throws CredentialServiceException {
        try {
            Credential credential = new Credential().setName(request.getUsername())
                    .setType(request.getType())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPrivateKey(request.getPrivateKey())
                    .setPrivateKeyFileName(request.getPrivateKeyFileName())
                    .setDescription(request.getDescription())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());

            gr.save(credential);

            return credential;
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }

    }

    /**
     * Loads the credential by id and overwrites name, type, username and description
     * unconditionally, so a null username in the request is written into a column declared not
     * null; the added time is kept.
     */
    public Credential update(UpdateCredentialRequest request) throws CredentialServiceException {
        try {
            Credential credential = gr.get(Credential.class, request.getId())
                    .setName(request.getUsername())
                    .setType(request.getType())
                    .setUsername(request.getUsername())
                    .setDescription(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            // Secrets change only when supplied: a request with password "x" and a null private
            // key replaces the password and keeps the stored key and file name.
            if (request.getPrivateKey() != null)
                credential.setPrivateKey(request.getPrivateKey())
                        .setPrivateKeyFileName(request.getPrivateKeyFileName());

            if (request.getPassword() != null)
                credential.setPassword(request.getPassword());
            gr.save(credential);
            return credential;
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * Merges blocking items from jobs, integrations and scan servers into one list, and allows
     * removal only when that list is empty.
     */
    public OperationCheckResponse canRemove(Credential credential) throws CredentialServiceException {
        try {
            // Jobs that use this credential as a source supply the first blocking items.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(credential,
                    Job.FILTER_TYPE.SOURCES));

            // The copy into a new ArrayList lets later items be appended without changing the
            // response's own list.
            List<Identifiable> blockingItems = new ArrayList<>(response.getBlockingJobs());

            Collection<HypervisorDiscoveryIntegration> integrations = integrationLocatorService
                    .getIntegrations(HypervisorDiscoveryIntegration.class)
                    .getIntegrations();

            for (HypervisorDiscoveryIntegration integration : integrations) {
                OperationCheckResponse checkResponse = integration.canRemove(credential);
                // A null answer from an integration adds nothing.
                if (checkResponse != null)
                    blockingItems.addAll(checkResponse.getBlockingItems());
            }

            List<ScanServer> scanServers = scanServerService.getScanServersByCredentialId(credential.getId());
            // Each scan server using this credential id also blocks removal; a null result counts
            // as none.
            if (scanServers != null)
                blockingItems.addAll(scanServers);

            // Example: one dependent job and two scan servers give a three-item list and a false
            // allow flag.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }
    }

    /**
     * Passes the credential as a one-element array to the resolver's bulk remove, with no
     * dependency check.
     */
    public void remove(Credential credential) throws CredentialServiceException {
        try {
            gr.remove(new Identifiable[]{credential});
        } catch (Throwable t) {
            throw new CredentialServiceException(t);
        }

    }

}
