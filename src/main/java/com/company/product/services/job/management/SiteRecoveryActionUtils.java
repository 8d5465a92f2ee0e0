/*
 * Static helpers for site recovery actions: localized action names, checks on action types, and
 * mapping to event activities. The DTO-typed overloads convert the DTO enum to the model enum
 * through DtoHelperService and delegate to the model-typed versions, so both share one naming
 * path. The type checks switch over six failover and failback types for VMware, Hyper-V and AWS.
 * Other types yield false, or an exception in getEventActivity.
 */
package com.company.product.services.job.management;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class SiteRecoveryActionUtils {

    public static String getActionName(SiteRecoveryAction.TYPE actionType) {
        // The message key is built from the lowercased enum name. For example, VMWARE_FAILOVER
        // looks up "site.recovery.action.name.vmware_failover".
        return Lang.get("site.recovery.action.name." + actionType.name().toLowerCase());
    }

    public static String getActionName(SiteRecoveryActionDto.TYPE actionType) {
        // The DTO type is converted to the model type first, so the key derivation stays in the
        // model overload.
        return getActionName(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType));
    }

    public static String getActionNameWithPosition(SiteRecoveryAction.TYPE actionType, int position) {
        // The stored position is passed to the template plus one, so an action at position 0 is
        // rendered with number 1.
        return Lang.get("site.recovery.action.name.with.position.template", (position + 1), getActionName(actionType));
    }

    public static String getActionNameWithPosition(SiteRecoveryActionDto.TYPE actionType, int position) {
        return getActionNameWithPosition(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionType), position);
    }

    /**
     * Reads type and position from the action and defers to the type-and-position overload.
     */
    public static String getActionNameWithPosition(SiteRecoveryAction siteRecoveryAction) {
        return getActionNameWithPosition(siteRecoveryAction.getType(), siteRecoveryAction.getPosition());
    }

    public static String getActionItemNameWithPosition(SiteRecoveryAction siteRecoveryAction, SourceObject actionObject, VirtualMachine vm) {
        // Both the action position and the object position are shifted by one. For example, action
        // position 0 and object position 2 fill the template with 1 and 3, followed by the action
        // name and the VM name.
        return Lang.get("site.recovery.action.item.name.with.position.template", (siteRecoveryAction.getPosition() + 1), (actionObject.getPosition() + 1), getActionName(siteRecoveryAction.getType()), vm.getName());
    }

    public static boolean isFailoverOrFailbackAction(SiteRecoveryAction.TYPE siteRecoveryActionType) {
        boolean isFailoverOrFailbackAction = false;
        // The three failover and three failback types set true, and any other type leaves the
        // default false.
        switch (siteRecoveryActionType) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isFailoverOrFailbackAction = true;
                break;
        }
        return isFailoverOrFailbackAction;
    }

    public static boolean isFailoverAction(SiteRecoveryAction siteRecoveryAction) {
        boolean isFailoverAction = false;
        switch (siteRecoveryAction.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                isFailoverAction = true;
                break;
        }
        return isFailoverAction;
    }

    public static boolean isFailbackAction(SiteRecoveryAction siteRecoveryAction) {
        boolean isFailbackAction = false;
        switch (siteRecoveryAction.getType()) {
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isFailbackAction = true;
                break;
        }
        return isFailbackAction;
    }

    public static boolean isPowerOffSourceVm(SiteRecoveryAction siteRecoveryAction) {
        boolean isPowerOffSourceVm = false;
        // Failover types read the flag from the failover details and failback types from the
        // failback details. The matching details object must be non-null for those types. Other
        // types return false without reading any details.
        switch (siteRecoveryAction.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                isPowerOffSourceVm = siteRecoveryAction.getSiteRecoveryFailoverActionDetails().isPowerSourceVmsOff();
                break;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                isPowerOffSourceVm = siteRecoveryAction.getSiteRecoveryFailbackActionDetails().isPowerSourceVmsOff();
                break;
        }
        return isPowerOffSourceVm;
    }

    public static boolean isFailbackToOriginalLocation(SiteRecoveryAction siteRecoveryAction){
        // The action type is not checked. Any action carrying failback details counts if those
        // details target the original location, and an action without failback details returns
        // false.
        if(siteRecoveryAction.getSiteRecoveryFailbackActionDetails() != null) {
            return (siteRecoveryAction.getSiteRecoveryFailbackActionDetails().getTargetLocationType() ==
                    SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION);
        }
        return false;
    }

    public static String getVmTypeDescription(VirtualMachine targetVm, EventRenderingService eventRenderingService) {
        /* targetVm or its hypervisor type might be null */
        if (targetVm == null || targetVm.getHvType() == null) {
            return "";
        }

        // The VM's hypervisor type is described in the context of the site recovery activity, and
        // the descriptor's source-object text becomes the result.
        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, targetVm.getHvType());
        return jobTypeDescriptor.getSourceObject(false);
    }

    public static EventConstants.ACTIVITY getEventActivity(SiteRecoveryAction action) throws FeatureNotSupportedException {
        // Failover types report FAILOVER and failback types FAILBACK. Any other type throws
        // FeatureNotSupportedException with no message.
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return EventConstants.ACTIVITY.FAILOVER;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return EventConstants.ACTIVITY.FAILBACK;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    public static boolean hasActionSupportJobPriority(List<SiteRecoveryActionInfoDto> actions) {
        // True if at least one action converts to a failover or failback type. An empty list gives
        // false.
        return actions.stream().anyMatch(a ->isFailoverOrFailbackAction(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, a.getType())));
    }
}
