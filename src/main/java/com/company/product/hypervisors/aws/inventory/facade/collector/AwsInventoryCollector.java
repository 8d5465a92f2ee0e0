/*
 * Tells the shared region collector which entity classes make up the AWS inventory tree and which
 * type ids are listable. The classes are the discovery item, the region and the EC2 instance. It
 * also converts an AWS discovery item into its API DTO. The conversion runs in a read-only
 * transaction that does not roll back on any throwable; it reattaches the item first, then maps
 * its state info and optional alert onto the DTO.
 */
package com.company.product.hypervisors.aws.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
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
 * The inventory of the AWS accounts: the accounts, their regions and the EC2 instances of each region.
 */
@Component
public class AwsInventoryCollector extends AbstractRegionInventoryCollector {

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // These are the same three levels as the classes returned by the three methods below.
        return CollectionUtils.arl(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, AwsConstants.TYPE.AWS_REGION, AwsConstants.TYPE.AWS_EC2INSTANCE);
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return AwsDiscoveryItem.class;
    }

    @Override
    protected Class<?> getRegionClass() {
        return Region.class;
    }

    @Override
    protected Class<?> getItemClass() {
        return Ec2Instance.class;
    }

    /**
     * The caller must pass an AwsDiscoveryItem; any other DiscoveryItem fails the cast and, like
     * every failure here, is rethrown as InventoryCollectorException. The cast to T is unchecked,
     * so the caller's expected type must be AwsDiscoveryItemDto or one of its supertypes.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto(gr.reattach((AwsDiscoveryItem) discoveryItem));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The secret key stays out of the DTO.
     */
    private AwsDiscoveryItemDto toDto(AwsDiscoveryItem di) {
        // The same vid fills both the vid and the target vid of the DTO.
        String diVid = InventoryTypeService.toVid(di);
        // The state info is dereferenced below without a check, so it must be present on the item.
        StateInfo si = di.getStateInfo();
        // Regions are copied into a new list, so the DTO does not share the entity's collection.
        // wasDiscoveredOnce is true unless creation is still pending, and wasEdited is true while
        // a change is pending.
        AwsDiscoveryItemDto dto = (AwsDiscoveryItemDto) new AwsDiscoveryItemDto()
                .setType(DtoHelperService.convertTo(AwsDiscoveryItemDto.TYPE.class, di.getType()))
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
        // Without an alert, the error code, title and description fields are left unset.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }
}
