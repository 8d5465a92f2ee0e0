/*
 * Turns S3-compatible accounts, regions and buckets into the matching inventory node DTOs. Each
 * overload fills the same four properties the same way: the identifier from the entity id, the vid
 * from InventoryTypeService.toVid, the name and the accessible flag. None of them reads the
 * fillInExtendedInfo argument. Which overload runs is chosen at compile time from the argument's
 * declared type.
 */
package com.company.product.hypervisors.s3compatible.inventory.factory;

import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleBucketNodeDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleRegionNodeDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3DiscoveryItemCompatibleNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

@Component
public class S3CompatibleInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(S3CompatibleDiscoveryItem di, boolean fillInExtendedInfo) {
        S3DiscoveryItemCompatibleNodeDto node = new S3DiscoveryItemCompatibleNodeDto();
        return node.setIdentifier(di.getId())
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setAccessible(di.isAccessible());
    }

    protected InventoryNode create(S3CompatibleRegion region, boolean fillInExtendedInfo) {
        S3CompatibleRegionNodeDto node = new S3CompatibleRegionNodeDto();
        return node.setIdentifier(region.getId())
                .setVid(InventoryTypeService.toVid(region))
                .setName(region.getName())
                .setAccessible(region.isAccessible());
    }

    protected InventoryNode create(S3CompatibleBucket bucket, boolean fillInExtendedInfo) {
        S3CompatibleBucketNodeDto node = new S3CompatibleBucketNodeDto();
        // Bucket nodes are always marked as having no transporter; this is set before the fluent
        // chain, whose result is what gets returned.
        node.setHasTransporter(false);
        return node.setIdentifier(bucket.getId())
                .setVid(InventoryTypeService.toVid(bucket))
                .setName(bucket.getName())
                .setAccessible(bucket.isAccessible());
    }
}
