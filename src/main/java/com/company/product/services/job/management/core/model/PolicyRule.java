/*
 * Persists one search rule and derives, from its raw columns, the values a matcher needs. type
 * names the property searched and condition the comparison; the value sits in criteria as text, in
 * size with sizeType, or in the location fields. getPowerState turns criteria into a power state,
 * and getSizeInMb and getSizeInByte normalise the size to one unit. isSearchByNumberValue tells
 * numeric rules from text rules by the type's constant name, and isAllowedNullSearchConditions
 * marks conditions that also hold for missing values. Rules reach a group through
 * PolicyRuleGroup's list, which is what writes the link column.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One rule of a policy rule group: what is searched (type), how it is compared (condition) and the
 * value (criteria, size or location).
 */
@Entity
@Table(name = "PolicyRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PolicyRule {

    /**
     * isSearchByNumberValue classifies these constants by name. A new constant counts as numeric
     * only when its name contains _SIZE, SIZE_OF, AMOUNT_OF or NUMBER_OF, and renaming a constant
     * can change its class.
     */
    public enum SEARCH_TYPE {
        VMWARE_VM_NAME, VMWARE_VM_TEMPLATE_NAME, HYPERV_VM_NAME, AWS_EC2INSTANCE_NAME, PHYSICAL_SERVER_NAME, BACKUP_OBJECT_NAME, HYPERV_REPLICA_NAME, VMWARE_REPLICA_NAME, AWS_REPLICA_NAME, VMWARE_VM_TAG, AWS_EC2INSTANCE_TAG, VMWARE_VM_LOCATION, VMWARE_VM_TEMPLATE_LOCATION, HYPERV_VM_LOCATION, AWS_EC2INSTANCE_LOCATION, BACKUP_OBJECT_LOCATION, VMWARE_REPLICA_LOCATION, HYPERV_REPLICA_LOCATION, AWS_REPLICA_LOCATION, HYPERV_VM_PATH, HYPERV_REPLICA_PATH, VMWARE_NAME_OF_VM_DATASTORE, VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE, VMWARE_NAME_OF_REPLICA_DATASTORE, VMWARE_NAME_OF_VM_NETWORK, VMWARE_NAME_OF_VM_TEMPLATE_NETWORK, HYPERV_NAME_OF_NETWORK, AWS_EC2INSTANCE_NAME_OF_NETWORK, VMWARE_NAME_OF_REPLICA_NETWORK, HYPERV_NAME_OF_REPLICA_NETWORK, VMWARE_SIZE_OF_VM, VMWARE_SIZE_OF_VM_TEMPLATE, HYPERV_SIZE_OF_VM, AWS_SIZE_OF_EC2INSTANCE, PHYSICAL_SIZE, VMWARE_SIZE_OF_REPLICA, HYPERV_SIZE_OF_REPLICA, AWS_SIZE_OF_REPLICA, VMWARE_AMOUNT_OF_VM_RAM, HYPERV_AMOUNT_OF_VM_RAM, AWS_EC2INSTANCE_AMOUNT_OF_RAM, PHYSICAL_AMOUNT_OF_RAM, VMWARE_AMOUNT_OF_REPLICA_RAM, HYPERV_AMOUNT_OF_REPLICA_RAM, VMWARE_NUMBER_OF_CPU, HYPERV_NUMBER_OF_CPU, AWS_EC2INSTANCE_NUMBER_OF_CPU, PHYSICAL_NUMBER_OF_CPU, VMWARE_NUMBER_OF_REPLICA_CPU, HYPERV_NUMBER_OF_REPLICA_CPU, VMWARE_VM_POWER_STATE, HYPERV_VM_POWER_STATE, AWS_EC2INSTANCE_POWER_STATE, VMWARE_IP_ADDRESS, HYPERV_IP_ADDRESS, AWS_EC2INSTANCE_IP_ADDRESS, PHYSICAL_IP_ADDRESS
    }

    public enum SEARCH_CONDITION {
        CONTAIN, DOES_NOT_CONTAIN, EQUAL, DOES_NOT_EQUAL, IS, IS_NOT, START_WITH, END_WITH, IS_MORE_THAN, IS_LESS_THAN
    }

    public enum LOCATION_TYPE {
        JOB_AND_GROUP, BACKUP_REPOSITORY
    }

    public enum SIZE_TYPE {
        MB, GB, TB
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Read-only: insertable and updatable are false, so PolicyRuleGroupId is written by
     * PolicyRuleGroup.policyRules, not by setting this field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true, insertable = false, updatable = false)
    private PolicyRuleGroup policyRuleGroup;

    /**
     * The column is nullable here, even though the group's list is ordered by it.
     */
    @Basic
    @Column(name = "Position", nullable = true)
    private Integer position;

    @Basic
    @Column(name = "Type", nullable = false)
    private SEARCH_TYPE type;

    @Basic
    @Column(name = "Condition", nullable = false)
    private SEARCH_CONDITION condition;

    /**
     * Holds a text value of at most 4000 characters. For power state rules it holds a POWER_STATE
     * constant name, which getPowerState reads.
     */
    @Basic
    @Column(name = "Criteria", nullable = true, length = 4000)
    private String criteria;

    /**
     * Read together with sizeType; getSizeInMb treats a null sizeType as MB.
     */
    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    @Basic
    @Column(name = "SizeType", nullable = true)
    private SIZE_TYPE sizeType;

    @Basic
    @Column(name = "LocationType", nullable = true)
    private LOCATION_TYPE locationType;

    @Basic
    @Column(name = "LocationTargetVid", nullable = true)
    private String locationTargetVid;

    /**
     * Bytes per MB in binary units: 1024 × 1024 = 1048576.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * The power state that a power state rule keeps by name in criteria; null for any other value.
     */
    public VmSummaryProvider.POWER_STATE getPowerState() {
        for (VmSummaryProvider.POWER_STATE state : VmSummaryProvider.POWER_STATE.values()) {
            // This is an exact, case-sensitive name match. A null criteria never equals a name, so
            // the loop ends and the method returns null.
            if (state.name().equals(criteria)) {
                return state;
            }
        }
        return null;
    }

    /**
     * The size in MB; a size without unit counts as MB.
     */
    public Long getSizeInMb() {
        if (size == null) {
            return null;
        }
        // A size of 2 with sizeType MB or null gives 2.
        if (sizeType == null || sizeType == SIZE_TYPE.MB) {
            return size;
        }
        // Any unit that reaches this line is GB or TB: 2 GB gives 2048, and 3 TB gives 3 × 1024 ×
        // 1024 = 3145728.
        return sizeType == SIZE_TYPE.GB ? size * 1024L : size * 1024L * 1024L;
    }

    public Long getSizeInByte() {
        Long sizeInMb = getSizeInMb();
        // A null size passes through as null. For 2 GB, the size becomes 2048 MB and then 2048 ×
        // 1048576 = 2147483648 bytes.
        return sizeInMb == null ? null : sizeInMb * MB;
    }

    /**
     * Size, RAM and CPU rules compare numbers; the other rules compare text.
     */
    public boolean isSearchByNumberValue() {
        // A null type becomes the empty string, which matches no pattern, so the rule counts as
        // text.
        String name = type == null ? "" : type.name();
        // AWS_EC2INSTANCE_AMOUNT_OF_RAM matches AMOUNT_OF and PHYSICAL_SIZE matches _SIZE, so both
        // are numeric. VMWARE_VM_POWER_STATE and VMWARE_NAME_OF_VM_DATASTORE match no pattern and
        // stay text.
        return name.contains("_SIZE") || name.contains("SIZE_OF") || name.contains("AMOUNT_OF") || name.contains("NUMBER_OF");
    }

    /**
     * Negative conditions also match objects that have no value at all (for example a VM with no
     * tag).
     */
    public boolean isAllowedNullSearchConditions() {
        // CONTAIN, EQUAL, IS, START_WITH, END_WITH, IS_MORE_THAN, IS_LESS_THAN and a null
        // condition all give false.
        return condition == SEARCH_CONDITION.DOES_NOT_CONTAIN || condition == SEARCH_CONDITION.DOES_NOT_EQUAL
                || condition == SEARCH_CONDITION.IS_NOT;
    }
}
