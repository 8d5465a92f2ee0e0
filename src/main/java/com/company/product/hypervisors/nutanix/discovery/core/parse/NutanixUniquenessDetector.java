package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks whether a cluster reported by Nutanix is already known under some discovery item
 */
@Component
public class NutanixUniquenessDetector {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Checks whether the discovered cluster is unique, or already exists and belongs to the same NutanixDiscoveryItem or to another one
     */
    public UniquenessAssessmentResult isClusterUnique(GetDtoApplianceConfigurationClusterDTO nutanixCluster, NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        // Any failure, including one thrown inside the read block, is rethrown as
        // NutanixDiscoveryServiceException.
        try {
            // One-element arrays let the lambda below assign results, since captured locals must
            // be effectively final.
            UniquenessAssessmentResult.RESULT[] result = {UniquenessAssessmentResult.RESULT.NOTHING_FOUND};
            NutanixDiscoveryItem[] existingDi = {null};

            // This lookup spans all discovery items, unlike the scoped lookup used when a cluster
            // is saved.
            final List<NutanixCluster> candidates = clusterService.getByUuid(nutanixCluster.getUuid());

            if (candidates.isEmpty()) {
                result[0] = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;// cluster is unique as there is nothing with the same uuid
            } else {
                gr.read((() -> {
                    // Only the first candidate decides the outcome when several clusters share the
                    // uuid.
                    NutanixCluster alienCluster = gr.reattach(candidates.get(0));
                    NutanixDiscoveryItem alienDi = alienCluster.getDiscoveryItem();

                    NutanixDiscoveryItem localDi = gr.reattach(di);

                    // same discovery item means a match, otherwise the cluster is already owned by another item
                    if (localDi.sharesSameDiscoveryItem(alienDi)) {
                        result[0] = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
                    } else {
                        result[0] = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
                        alerter.l7warn(Options.prefixedBy(localDi), "nutanix.services.uniqueness.not.unique.cluster", nutanixCluster.getName(), alienDi.getName(), nutanixCluster.getUuid());
                        // existingDi stays null for NOTHING_FOUND and MATCH_FOUND.
                        existingDi[0] = alienDi;
                    }
                }));
            }

            // Logged for every outcome, including when the lookup found nothing.
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.uniqueness.result", result[0]);
            return new UniquenessAssessmentResult(result[0], existingDi[0]);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
