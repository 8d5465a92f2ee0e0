/*
 * Static helpers for vCloud jobs. They classify source objects by the inventory type that
 * InventoryTypeService reads from each vid, swap one known rollback error text for a localized
 * message, and pick a target storage vid from a source object's component mappings. Every helper
 * is stateless and tolerates null vids.
 */
package com.company.product.hypervisors.vcloud.util;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class VcloudJobUtils {
    private static final String FAILED_TO_UPDATE_SUFFIX_ERROR_STRING = "failed to update and has been rolled back.";
    
    /**
     * Returns true for an empty list and false at the first object whose vid is not a vApp. A null
     * vid counts as not a vApp, because isVapp returns false for null.
     */
    public static boolean areAllSourceObjectsVapp(List<? extends SourceObject> sourceObjects) {
        for (SourceObject so : sourceObjects) {
            if (!isVapp(so.getSourceVid())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Here "VM" means "not a vApp": isVm is never consulted. An object with a null or other-typed
     * vid therefore still passes, and an empty list returns true.
     */
    public static boolean areAllSourceObjectsVm(List<? extends SourceObject> sourceObjects) {
        for (SourceObject so : sourceObjects) {
            if (isVapp(so.getSourceVid())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns true when no element is a ChildJobObject, including for an empty list.
     */
    public static boolean areNoChildJobObjects(List<? extends SourceObject> sourceObjects) {
        for (SourceObject so : sourceObjects) {
            if (so instanceof ChildJobObject) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Replaces the whole message, not just the matched suffix, once it contains the rollback
     * phrase. A null message, or one without the phrase, is returned unchanged.
     */
    public static String fixErrorMessage(String originalMessage) {
    	String errorMessage = originalMessage;
    	
    	/*
    	 * Usually an error string looks like this:
    	 * 
    	 * /virtual_disks/vcloud:adapter.default:.:2.3b:ff808081540ed4d20154101dd3dd08eb 
    	 * failed to update and has been rolled back. 
    	 * Compute capacity change failed: /storage_profiles/vcloud:adapter.default:.:2.3b:ff808081540ed4d20154101dc0e008e9
    	 * 
    	 * However XO passes it like this:
    	 * 
    	 * vCloud Error: /virtual_disks/vcloud:adapter.default:.:2.3b:ff808081540ed4d20154101dd3dd08eb failed to update 
    	 * and has been rolled back. Compute capacity change failed: /storage_profiles/vcloud:adapter.default:.:2.3b
    	 * 
    	 * and we want to make the error message more human friendly.
    	 */
    	if ((errorMessage != null) && errorMessage.contains(FAILED_TO_UPDATE_SUFFIX_ERROR_STRING)) {
    	    errorMessage = Lang.get("vcloud.services.jobrunner.job.action.import.vm.failed.no.suitable.resource");
    	}
    	
    	return errorMessage;
    }

    /**
     * The null check short-circuits before the type lookup. Comparing constant-first means a null
     * type name simply yields false.
     */
    public static boolean isVapp(String vid) {
        return ((vid != null) && VcloudConstants.TYPE.VCLOUD_VAPP.equals(InventoryTypeService.getTypeInfoFromVid(vid).getTypeName()));
    }
    
    public static boolean isVdcStorageProfile(String vid) {
        return ((vid != null) && VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE.equals(InventoryTypeService.getTypeInfoFromVid(vid).getTypeName()));
    }
    
    public static boolean isVm(String vid) {
        return ((vid != null) && VcloudConstants.TYPE.VCLOUD_VM.equals(InventoryTypeService.getTypeInfoFromVid(vid).getTypeName()));
    }

    /**
     * Returns the target vid of the first mapping whose source vid is a virtual disk, so mapping
     * order decides when there are several disks. Returns null for a null object, null mappings or
     * no disk mapping.
     */
    public static String resolveStorageVidBySourceObject(SourceObject sourceObject) {
        if ((sourceObject != null) && (sourceObject.getComponentMappings() != null)) {
            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    return cm.getTargetVid();
                }
            }
        }
        return null;
    }
}
