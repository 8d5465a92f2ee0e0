/*
 * Supplies the S3-compatible types to the shared region-based inventory tree and converts an
 * account into its API DTO. The three class getters tell the base class that accounts hold regions
 * and regions hold buckets. convertToDIDto reattaches the account inside a read-only transaction
 * and builds the DTO from its fields, its state info and the current lock state.
 */
package com.company.product.hypervisors.s3compatible.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.shared.inventory.AbstractRegionInventoryCollector;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inventory of the S3-compatible storages: the accounts, their regions and the buckets of each region.
 */
@Component
public class S3CompatibleInventoryCollector extends AbstractRegionInventoryCollector {

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // These three types are the ones listed in the inventory, in account, region, bucket
        // order.
        return CollectionUtils.arl(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION, S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET);
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return S3CompatibleDiscoveryItem.class;
    }

    @Override
    protected Class<?> getRegionClass() {
        return S3CompatibleRegion.class;
    }

    @Override
    protected Class<?> getItemClass() {
        return S3CompatibleBucket.class;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto(gr.reattach((S3CompatibleDiscoveryItem) discoveryItem));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The secret key stays out of the DTO.
     */
    private S3CompatibleDiscoveryItemDto toDto(S3CompatibleDiscoveryItem di) {
        // The same inventory id is set as both vid and targetVid.
        String diVid = InventoryTypeService.toVid(di);
        S3CompatibleStateInfo si = di.getStateInfo();
        // The regions are copied into a new list rather than shared with the entity.
        // wasDiscoveredOnce is the negation of a pending create, and the locked flag is asked of
        // the lock service on each call rather than stored.
        S3CompatibleDiscoveryItemDto dto = (S3CompatibleDiscoveryItemDto) new S3CompatibleDiscoveryItemDto()
                .setEndpoint(di.getEndpoint())
                .setAccessKey(di.getAccessKey())
                .setRegions(new ArrayList<>(di.getRegions()))
                .setPinnedKey(di.getPinnedKey())
                .setIsAcceptNewCertificateAutomatically(di.getIsAcceptNewCertificateAutomatically())
                .setVid(diVid)
                .setName(di.getName())
                .setTargetVid(diVid)
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        Alert alert = si.getAlert();
        // Without an alert, the three alert fields stay unset.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }
}
