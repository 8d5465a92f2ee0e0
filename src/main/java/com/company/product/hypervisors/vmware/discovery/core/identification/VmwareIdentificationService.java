/*
 * Scans all stored hosts inside one read-only transaction and scores each against the identity
 * carried by the request, keeping the highest scorer that clears the minimum for the attribute set
 * it was judged on. A match is logged through the discovery alerter, and every failure, errors
 * included, leaves as the service exception.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.IdentityPointsCalculationResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the stored host that a host seen on a server is, by the points its identity attributes
 * score against each stored host.
 */
@Service
public class VmwareIdentificationService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * The stored host that scores most, or null when none reaches the minimum. Hosts of another
     * discovery item are judged on the universal attributes only, unless the request allows alien
     * data; skipped hosts are not considered.
     */
    @Transactional(readOnly = true)
    public EsxHost findLocalHost(FindLocalHostRequest request) throws EsxHostServiceException {
        try {
            EsxHost best = null;
            // Starts at 0, so a candidate is only taken with a positive score that also reaches
            // its minimum.
            int bestPoints = 0;
            // Every stored host is loaded, across all discovery items, not only the requesting
            // one.
            for (EsxHost candidate : gr.getAll(EsxHost.class)) {
                if (request.getSkipHosts() != null && request.getSkipHosts().contains(candidate.getId())) {
                    continue;
                }
                // Example: with alien data not allowed, a candidate of another discovery item, or
                // any candidate when the request has no discovery item, is scored on universal
                // attributes and held to the universal minimum.
                boolean universalOnly = request.isUseUniversalOnly()
                        || (!request.getAllowAlienDi() && !candidate.isSameDiscoveryItem(request.getDi()));
                IdentityPointsCalculationResponse response = request.getIdentity().getIdentityPoints(candidate, universalOnly);
                int minimum = universalOnly ? VmwareConstants.ESX_IDENTITY_MIN_ATTRS_UNIVERSAL : VmwareConstants.ESX_IDENTITY_MIN_ATTRS;
                // The strict comparison keeps the first of equal scorers: candidates scoring 7 and
                // then 7 leave the first one chosen.
                if (response.getPoints() >= minimum && response.getPoints() > bestPoints) {
                    best = candidate;
                    bestPoints = response.getPoints();
                }
            }
            if (best != null) {
                alerter.l7info("vmware.services.identification.host.found", request.getIdentity().getName(), best.getName(), bestPoints);
            }
            return best;
        } catch (Throwable t) {
            throw new EsxHostServiceException(t);
        }
    }
}
