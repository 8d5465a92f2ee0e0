/*
 * Supplies the Wasabi-specific parts of a region-based inventory collector: the three listable
 * types, the model classes for the account, region and bucket levels, and the conversion of an
 * account to its DTO. convertToDIDto casts the given item to WasabiDiscoveryItem, passes it
 * through gr.reattach and hands the result to toDto. toDto copies the fields and derived flags
 * into a WasabiDiscoveryItemDto. The read-only transaction spans the whole conversion, including
 * the lock lookup.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.wasabi.discovery.dto.WasabiDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.hypervisors.shared.inventory.AbstractRegionInventoryCollector;
import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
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
 * The inventory of the Wasabi accounts: the accounts, their regions and the buckets of each region.
 */
@Component
public class WasabiInventoryCollector extends AbstractRegionInventoryCollector {

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, WasabiConstants.TYPE.WASABI_REGION, WasabiConstants.TYPE.WASABI_BUCKET);
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return WasabiDiscoveryItem.class;
    }

    @Override
    protected Class<?> getRegionClass() {
        return WasabiRegion.class;
    }

    @Override
    protected Class<?> getItemClass() {
        return WasabiBucket.class;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto(gr.reattach((WasabiDiscoveryItem) discoveryItem));
        } catch (Throwable t) {
            // Every failure leaves as an InventoryCollectorException with the original as its
            // cause, including a ClassCastException when the item is not a WasabiDiscoveryItem;
            // noRollbackFor keeps such an exception from marking the transaction for rollback.
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The secret key stays out of the DTO.
     */
    private WasabiDiscoveryItemDto toDto(WasabiDiscoveryItem di) {
        // The same vid fills both vid and targetVid, so an account DTO names itself as its target.
        // si and its change status must be non-null, because several setters below dereference
        // them without checks.
        String diVid = InventoryTypeService.toVid(di);
        StateInfo si = di.getStateInfo();
        // Regions are copied into a new ArrayList, so later changes to the DTO list do not touch
        // the model's collection. wasDiscoveredOnce is true once creation is no longer pending,
        // and wasEdited is true while a change is pending.
        WasabiDiscoveryItemDto dto = (WasabiDiscoveryItemDto) new WasabiDiscoveryItemDto()
                .setType(DtoHelperService.convertTo(WasabiDiscoveryItemDto.TYPE.class, di.getType()))
                .setAccessKey(di.getAccessKey())
                .setRegions(new ArrayList<>(di.getRegions()))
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
        // When the state carries no alert, the three alert fields of the DTO stay unset.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }
}
