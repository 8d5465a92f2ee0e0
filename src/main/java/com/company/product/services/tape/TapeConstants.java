/*
 * Holds constants shared by the tape services: retry counts and delays for lock attempts, a
 * default location id, the two kinds of tape device, and the barcode prefixes and suffixes that
 * mark cleaning cartridges.
 */
package com.company.product.services.tape;

import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class TapeConstants {
    public static final int TRANSPORTER_LOCK_RETRY_COUNT = 5;
    public static final int TRANSPORTER_LOCK_RETRY_DELAY = 6000;
    public static final long DEFAULT_LOCATION_ID = 1L;

    // retry count covering one day (86400 seconds) at the given delay
    public static final int LOCK_EXCLUSIVE_CHANGER_DELAY = 5000;
    /**
     * Delays are in milliseconds and are cut to whole seconds by integer division, so 5000 ms
     * gives 86400 / 5 = 17280 tries; delays must stay at 1000 ms or more.
     */
    public static final int LOCK_EXCLUSIVE_CHANGER_COUNT = 86400 / (LOCK_EXCLUSIVE_CHANGER_DELAY / 1000);

    public static final int LOCK_EXCLUSIVE_RESOURCE_DELAY = 3000;
    /**
     * 3000 ms gives 86400 / 3 = 28800 tries.
     */
    public static final int LOCK_EXCLUSIVE_RESOURCE_COUNT = 86400 / (LOCK_EXCLUSIVE_RESOURCE_DELAY / 1000);

    public enum DEVICE_TYPE {
        TAPE_STANDALONE_DRIVE, TAPE_LIBRARY
    }

    public final static Set<String> CLEANING_CARTRIDGE_BARCODE_PREFIX = CollectionUtils.set(
            "CLNI",
            "CLNU"
    );

    public final static Set<String> CLEANING_CARTRIDGE_BARCODE_SUFFIX = CollectionUtils.set(
            "CU"
    );
}
