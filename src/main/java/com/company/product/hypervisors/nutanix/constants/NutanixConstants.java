/*
 * Holds the Nutanix hypervisor type, the release prefixes it accepts, and the inventory type names
 * that other code uses to pick Nutanix items by type. Each named set is built from one constant of
 * the nested TYPE enum.
 */
package com.company.product.hypervisors.nutanix.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class NutanixConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.NUTANIX;

    /**
     * AOS releases in the dotted form that the product works with; releases named by date are checked by date.
     */
    public static final String[] SUPPORTED_VERSION_PREFIXES = {"5.10", "5.15", "5.17", "5.18", "5.19", "5.20", "6."};

    /**
     * Each set holds exactly one type name, the enum constant's name, so it works as a single-type
     * filter; renaming a constant changes what these sets match.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.NUTANIX_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> VMS = CollectionUtils.set(TYPE.NUTANIX_VM.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.NUTANIX_STORAGE_CONTAINER.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.NUTANIX_NETWORK.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.NUTANIX_DISK.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.NUTANIX_NIC.getTypeName());

    public enum TYPE implements HasTypeId {
        NUTANIX_DISCOVERY_ITEM,
        NUTANIX_CLUSTER,
        NUTANIX_HOST,
        NUTANIX_VM,
        NUTANIX_DISK,
        NUTANIX_NIC,
        NUTANIX_NETWORK,
        NUTANIX_STORAGE_CONTAINER,
        NUTANIX_SNAPSHOT;

        @Override
        public String getValue() {
            // Value and type name both return the constant name, so the name stored for an item is
            // its enum name.
            return name();
        }

        /**
         * String.hashCode is fixed by the Java spec, so the id stays the same across runs.
         */
        @Override
        public Long getTypeUuid() {
            // Widening the int hash to long keeps its sign, so ids lie in the int range and may be
            // negative; renaming a constant changes its id.
            return (long) name().hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
