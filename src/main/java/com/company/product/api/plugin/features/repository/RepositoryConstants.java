/*
 * Groups the enums shared by repository calls and models: storage location and layout, device
 * type, compression level, savepoint kind and state, and the error codes a RepositoryResponse
 * carries.
 */
package com.company.product.api.plugin.features.repository;

public class RepositoryConstants {

    /**
     * Where the repository lives: a local path, a network or NFS share, a cloud object store, or a
     * deduplication appliance.
     */
    public enum TYPE {
        LOCAL,
        SHARE,
        NFS_SHARE,
        AMAZON_S3,
        WASABI,
        AZURE_BLOB,
        BACKBLAZE,
        S3_COMPATIBLE,
        DEDUPLICATION_APPLIANCE
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
    }

    public enum DEVICE_TYPE {
        DELL_EMC,
        HPE,
        NEC_HYDRASTOR
    }

    public enum COMPRESSION {
        DISABLED,
        FAST,
        MEDIUM,
        BEST
    }

    /**
     * Used by the type field of AbstractPluginSavepoint.
     */
    public enum SAVEPOINT_TYPE {
        FULL,
        INCREMENTAL,
        UNKNOWN
    }

    /**
     * Used by SavepointDestroyInfo. It has the same names as the STATE enum in
     * RepositoryMaintenanceRequest.MaintenanceListener, but it is a separate type.
     */
    public enum SAVEPOINT_STATE {
        NEUTRAL,
        VERIFIED,
        CORRUPTED
    }

    /**
     * Why a repository call failed.
     */
    public enum ERROR {
        TRANSPORTER_UNAVAILABLE,
        PATH_NOT_EXIST,
        PATH_INSUFFICIENT_PERMISSION,
        SHARE_UNREACHABLE,
        SHARE_INCORRECT_CREDENTIALS,
        REPO_CORRUPTED,
        REPO_NOT_EXIST,
        REPO_IN_USE,
        REPO_EXIST,
        REPO_SHIFTED,
        CALL_STOPPED,
        CALL_CANNOT_RESUME,
        MAINTENANCE_IN_PROGRESS,
        INCORRECT_ENCRYPTION_PASSWORD,
        NO_FREE_SPACE,
        HPE_CONNECTION_UNAVAILABLE,
        HPE_CATALYST_STORE_NOT_EXIST,
        NAS_INSUFFICIENT_RESOURCES
    }
}
