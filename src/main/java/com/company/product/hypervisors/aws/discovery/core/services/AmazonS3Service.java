/*
 * Reads S3 bucket records from the inventory, either for one region or for every region of an AWS
 * discovery item, and counts a discovery item's buckets. The item-level methods first ask
 * RegionService for the item's regions and pass that whole list as the value of the region
 * attribute. Every failure is rethrown as AmazonS3BucketServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AmazonS3BucketServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AmazonS3Service {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RegionService regionService;
    
    public List<Bucket> getByRegion(Region region) throws AmazonS3BucketServiceException {
        try {
            // This is the only query here that passes Restriction.NAME_ASC_CI; the item-level
            // queries pass null.
            return gr.getMultipleByAttribute(Bucket.class, Restriction.NAME_ASC_CI, "region", region);
        } catch(Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }
    
    public List<Bucket> getByDiscoveryItem(AwsDiscoveryItem di) throws AmazonS3BucketServiceException {
        try {
            List<Region> regions = regionService.get(di);
            // The full region list is passed as a single attribute value, so one call covers every
            // region of the item.
            return gr.getMultipleByAttribute(Bucket.class, null, "region", regions);
        } catch(Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }
    
    public int getBucketCount(AwsDiscoveryItem di)
            throws AmazonS3BucketServiceException {
        try {
            List<Region> regions = regionService.get(di);
            // Uses the same region lookup as getByDiscoveryItem, returning a count instead of the
            // records.
            return gr.getInstanceCount(Bucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new AmazonS3BucketServiceException(t);
        }
    }
}
