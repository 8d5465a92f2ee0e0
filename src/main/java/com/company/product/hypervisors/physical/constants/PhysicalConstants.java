/*
 * Defines the constants of the physical-machine hypervisor: its hypervisor type, the key and value
 * line format of the bootable media patch file, the image offsets the director's address and port
 * are written at, and the inventory type ids. DISCOVERY_ITEMS and PMS are built from TYPE type
 * names. Renaming a TYPE constant therefore changes those sets, its value and its derived type
 * uuid all at once.
 */
package com.company.product.hypervisors.physical.constants;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class PhysicalConstants {

    public static final CommonConstants.HvType HV_TYPE = CommonConstants.HvType.PHYSICAL;

    /**
     * Keys of the lines of the bootable media patch file, each followed by its value.
     */
    public static final String HOST = "host=";
    public static final String PORT = "port=";
    public static final String IMAGE_CHECKSUM = "checksum=";
    public static final String PATCH = "patched=";
    public static final String PATCH_ON = "true";
    public static final String PATCH_OFF = "false";
    public static final String LINE_SEPARATOR = "\n";

    /**
     * Byte offsets, in the bootable media image, of the fields the director's address and port are written to.
     */
    public static final long IMAGE_DIRECTOR_IP_OFFSET = 0x8400L;
    /**
     * The port field starts 16 bytes after the address field, at 0x8410. An address written at
     * IMAGE_DIRECTOR_IP_OFFSET must fit in those 16 bytes or it runs into the port.
     */
    public static final long IMAGE_DIRECTOR_PORT_OFFSET = IMAGE_DIRECTOR_IP_OFFSET + 16;

    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> PMS = CollectionUtils.set(TYPE.PM.getTypeName());

    public enum OPERATION_STATUS {
        COMPLETED, FAILED, STOPPED
    }

    /**
     * How a machine is licensed.
     */
    public enum PM_TYPE {
        PM_SERVER, PM_WORKSTATION
    }

    public enum TYPE implements HasTypeId {
        PHYSICAL_DISCOVERY_ITEM,
        PHYSICAL_MACHINE_GROUP,
        PM,
        PHYSICAL_DISK,
        PHYSICAL_VOLUME,
        PHYSICAL_VOLUME_SNAPSHOT;

        @Override
        public String getValue() {
            // The value, the type name and the hash behind the type uuid all come from the
            // constant's name.
            return name();
        }

        /**
         * String.hashCode is fixed by the Java spec, so the id stays the same across runs.
         */
        @Override
        public Long getTypeUuid() {
            // The int hash is widened to long, so the id stays within int range and may be
            // negative. Renaming a constant gives it a new id.
            return (long) name().hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
