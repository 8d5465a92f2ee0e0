/*
 * Groups the enum options of a job in one holder class. Other code uses them: BackupCopyJobImpl
 * holds NETWORK_ACCELERATION_MODE and FULL_BACKUP_MODE, and JobProgressListener reports sets of
 * TRANSPORTER_MODE.
 */
package com.company.product.api.plugin.features.job;

public class JobConstants {

    public enum DIFF_TRACKING_MODE {
        NONE,
        HYPERVISOR,
        PROPRIETARY,
        DOUBLE_CHECK
    }

    public enum DIFF_TRACKING_FALLBACK_ACTION {
        FAIL,
        CLEANUP,
        PROPRIETARY
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC,
        ACTIVE
    }

    public enum NETWORK_ACCELERATION_MODE {
        NONE,
        AUTO
    }

    public enum TRANSPORTER_MODE {
        AUTO,
        SAN,
        HOT_ADD,
        LAN
    }

    public enum RECOVERY_TYPE {
        SYNTHETIC,
        PRODUCTION
    }
}
