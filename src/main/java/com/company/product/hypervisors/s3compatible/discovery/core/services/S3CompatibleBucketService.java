/*
 * Looks up S3CompatibleBucket records through the GenericResolver, either for one region or for
 * every region of a discovery item. The discovery-item path first asks S3CompatibleRegionService
 * for the item's regions, then passes that list as the region attribute value in a single bucket
 * query. Both paths sort by name case-insensitively and wrap any Throwable, including a
 * region-service failure, in S3CompatibleBucketServiceException.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.services;

import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleBucketServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class S3CompatibleBucketService {

    private final GenericResolver gr;
    private final S3CompatibleRegionService s3CompatibleRegionService;

    public List<S3CompatibleBucket> getByDiscoveryItem(S3CompatibleDiscoveryItem di) throws S3CompatibleBucketServiceException {
        try {
            // Buckets are read in two steps: first the item's regions, then the buckets under
            // those regions.
            List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(di);
            // using NAME_ASC_CI to sort case-insensitively by name
            return gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, new Object[]{"region", regions});
        } catch (Throwable t) {
            throw new S3CompatibleBucketServiceException(t);
        }
    }

    public List<S3CompatibleBucket> getByRegion(S3CompatibleRegion region) throws S3CompatibleBucketServiceException {
        try {
            // The region argument is replaced by the instance gr.reattach returns, and the bucket
            // query is keyed on that instance.
            region = gr.reattach(region);
            // using NAME_ASC_CI to sort case-insensitively by name
            return gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, new Object[]{"region", region});
        } catch (Throwable t) {
            throw new S3CompatibleBucketServiceException(t);
        }
    }


    /**
     * Spring supplies both collaborators through this constructor, and the class keeps no other
     * state.
     */
    public S3CompatibleBucketService(GenericResolver gr, S3CompatibleRegionService s3CompatibleRegionService) {
        this.gr = gr;
        this.s3CompatibleRegionService = s3CompatibleRegionService;
    }
}
