/*
 * Outcome codes for repository calls: OK means success, OTHER is the fallback for unknown or
 * missing errors, and each other constant names one specific failure.
 */
package com.company.product.services.backup.discovery;

/**
 * Holder for result to give to user
 */
public enum REPOSITORY_RESULT
{
    OK,
    OTHER,
    TRANSPORTER_UNAVAILABLE,
    PATH_NOT_EXIST,
    PATH_INSUFFICIENT_PERMISSION,
    SHARE_UNREACHABLE,
    SHARE_INCORRECT_CREDENTIALS,
    REPO_CORRUPTED,
    REPO_NOT_EXIST,
    REPO_IN_USE,
    CALL_STOPPED,
    CALL_CANNOT_RESUME,
    MAINTENANCE_IN_PROGRESS,
    REPO_EXIST,
    INCORRECT_ENCRYPTION_PASSWORD,
    NO_FREE_SPACE,
    HPE_CONNECTION_UNAVAILABLE,
    HPE_CATALYST_STORE_NOT_EXIST,
    NAS_INSUFFICIENT_RESOURCES,
    REPO_SHIFTED,
    METADATA_BACKUP_EXISTS
}
