/*
 * Describes how one source component maps onto a target, keeping each editable setting in two
 * forms: the edited value and a "current" value. Edit tracking works on those pairs.
 * applyEditChanges copies six edited values (target vid, target, type, availability zone vid,
 * security group vids, primary IP) into their current counterparts. hasEditChanges reports true as
 * soon as any of those six pairs differ. Disk controller type, target network vid and source
 * identifier have no current counterpart, so they are outside that tracking, and every setter
 * returns the mapping so calls can be chained.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ObjectUtils;

import java.util.List;

public interface ComponentMapping {

    /**
     * SKIP and NORMAL are tested by isSkipped and isNormal; a null type counts as neither.
     */
    enum MAPPING_TYPE {
        SKIP,
        NORMAL;
    }

    /**
     * Stored per mapping but not copied by applyEditChanges or compared by hasEditChanges, so
     * changing it alone never reports an edit.
     */
    public enum DISK_CONTROLLER_TYPE {
        KEEP_SOURCE_CONFIGURATION, SCSI_LSI_LOGIC_SAS, SCSI_LSI_LOGIC_PARALLEL, SCSI_VMWARE_PARAVIRTUAL, SCSI_BUSLOGIC_PARALLEL, IDE, SATA, NVME;
    }

    public Long getId();

    public ComponentMapping setId(Long id);

    public String getSourceVid();

    public ComponentMapping setSourceVid(String sourceVid);

    public String getTargetVid();

    public ComponentMapping setTargetVid(String targetVid);

    /**
     * Each "Current" getter returns the value last copied in by applyEditChanges, which is the
     * baseline that hasEditChanges compares the edited value against.
     */
    public String getTargetCurrentVid();

    public ComponentMapping setTargetCurrentVid(String targetCurrentVid);

    public MAPPING_TYPE getType();

    public ComponentMapping setType(MAPPING_TYPE type);

    public MAPPING_TYPE getTypeCurrent();

    public ComponentMapping setTypeCurrent(MAPPING_TYPE type);

    public String getTarget();

    public ComponentMapping setTarget(String target);

    public String getTargetCurrent();

    public ComponentMapping setTargetCurrent(String target);

    public String getSourceIdentifier();

    public ComponentMapping setSourceIdentifier(String value);

    /**
     * Has no default body; how an Identifiable is turned into source fields is left to the
     * implementing class.
     */
    public ComponentMapping setSourceComponent(Identifiable component);

    public String getAvailabilityZoneVid();

    public ComponentMapping setAvailabilityZoneVid(String availabilityZoneVid);

    public String getAvailabilityZoneCurrentVid();

    public ComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid);

    /**
     * The whole group set is held as one string, and hasEditChanges compares that string form
     * rather than the list.
     */
    public String getSecurityGroupVids();

    public ComponentMapping setSecurityGroupVids(String securityGroupVids);

    /**
     * A list view over the stored string, built by CommonUtils.getItemList; changes to the
     * returned list are only kept if passed back through the setter.
     */
    default List<String> getSecurityGroupVidList() {
        return CommonUtils.getItemList(getSecurityGroupVids());
    }

    /**
     * Joins the list into the single stored string with CommonUtils.getItemString, which is the
     * form hasEditChanges compares.
     */
    default ComponentMapping setSecurityGroupVidList(List<String> securityGroupVidList) {
        return setSecurityGroupVids(CommonUtils.getItemString(securityGroupVidList));
    }

    public String getSecurityGroupCurrentVids();

    public ComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids);

    default List<String> getSecurityGroupCurrentVidList() {
        return CommonUtils.getItemList(getSecurityGroupCurrentVids());
    }

    default ComponentMapping setSecurityGroupCurrentVidList(List<String> securityGroupCurrentVidList) {
        return setSecurityGroupCurrentVids(CommonUtils.getItemString(securityGroupCurrentVidList));
    }

    public String getPrimaryIp();

    public ComponentMapping setPrimaryIp(String primaryIp);

    public String getPrimaryIpCurrent();

    public ComponentMapping setPrimaryIpCurrent(String primaryIpCurrent);

    public DISK_CONTROLLER_TYPE getDiskControllerType();

    public ComponentMapping setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType);

    public String getTargetNetworkVid();

    public ComponentMapping setTargetNetworkVid(String value);

    /**
     * Makes the edited values the new baseline, so with a non-null type a following hasEditChanges
     * returns false until one of the six edited values changes again.
     */
    public default void applyEditChanges() {
        setTargetCurrentVid(getTargetVid());
        setTargetCurrent(getTarget());
        setTypeCurrent(getType());
        setAvailabilityZoneCurrentVid(getAvailabilityZoneVid());
        setSecurityGroupCurrentVids(getSecurityGroupVids());
        setPrimaryIpCurrent(getPrimaryIp());
    }

    /**
     * Type is checked first and compared with equals, so getType() must not be null here; the
     * other five pairs go through ObjectUtils.safeEquals. For example, if only the primary IP
     * differs from its current value, every earlier check passes and the last one returns true.
     */
    public default boolean hasEditChanges() {
        if (!getType().equals(getTypeCurrent())) {
            return true;
        }

        if (!ObjectUtils.safeEquals(getTargetVid(), getTargetCurrentVid())) {
            return true;
        }

        if (!ObjectUtils.safeEquals(getTarget(), getTargetCurrent())) {
            return true;
        }

        if (!ObjectUtils.safeEquals(getAvailabilityZoneVid(), getAvailabilityZoneCurrentVid())) {
            return true;
        }

        if (!ObjectUtils.safeEquals(getSecurityGroupVids(), getSecurityGroupCurrentVids())) {
            return true;
        }

        if (!ObjectUtils.safeEquals(getPrimaryIp(), getPrimaryIpCurrent())) {
            return true;
        }

        return false;
    }

    /**
     * Written as SKIP.equals(mappingType) so a null argument returns false instead of throwing.
     */
    public static boolean isSkipped(MAPPING_TYPE mappingType) {
        return MAPPING_TYPE.SKIP.equals(mappingType);
    }

    public default boolean isSkipped() {
        return isSkipped(getType());
    }

    /**
     * Like isSkipped, a null type gives false here.
     */
    public default boolean isNormal() {
        return MAPPING_TYPE.NORMAL.equals(getType());
    }

}
