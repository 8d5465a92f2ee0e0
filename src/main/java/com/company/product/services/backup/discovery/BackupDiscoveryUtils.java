/*
 * Static helpers with no shared state that translate between plugin-side and service-side types.
 * handlePluginCallResult turns a plugin RepositoryResponse into a RepositoryCallResponse. It maps
 * each plugin error onto the REPOSITORY_RESULT constant of the same name and keeps the plugin's
 * retry flag. toPluginType maps a BackupObject source type onto the equally named plugin source
 * type and rejects any type it does not list.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;

public class BackupDiscoveryUtils
{
    /**
     * Checks run in a fixed order: missing response, then success, then missing error code, then
     * the error switch. For example, a failed response with error REPO_IN_USE and canRetry true
     * yields result REPO_IN_USE with canRetry true.
     */
    public static RepositoryCallResponse handlePluginCallResult(RepositoryResponse pluginCallResult) throws BackupDiscoveryServiceException
    {
        // A null response is the only case that throws; the message text comes from the localized
        // key looked up through Lang.
        if(pluginCallResult==null)
            throw new BackupDiscoveryServiceException(Lang.get("common.plugin.no.result"));

        // Success takes priority over any error code the response may also carry, so the error is
        // not consulted.
        if(pluginCallResult.isSuccess())
            return new RepositoryCallResponse(REPOSITORY_RESULT.OK, pluginCallResult.canRetry());

        // This check must come before the switch, because switching on a null enum throws
        // NullPointerException; a failure without an error code becomes OTHER.
        if(pluginCallResult.getError()==null)
            return new RepositoryCallResponse(REPOSITORY_RESULT.OTHER, pluginCallResult.canRetry());

        REPOSITORY_RESULT finalResult;
        switch(pluginCallResult.getError())
        {
            case TRANSPORTER_UNAVAILABLE:
                finalResult=REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE;
                break;
            case PATH_NOT_EXIST:
                finalResult=REPOSITORY_RESULT.PATH_NOT_EXIST;
                break;
            case PATH_INSUFFICIENT_PERMISSION:
                finalResult=REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION;
                break;
            case SHARE_UNREACHABLE:
                finalResult=REPOSITORY_RESULT.SHARE_UNREACHABLE;
                break;
            case SHARE_INCORRECT_CREDENTIALS:
                finalResult=REPOSITORY_RESULT.SHARE_INCORRECT_CREDENTIALS;
                break;
            case REPO_CORRUPTED:
                finalResult=REPOSITORY_RESULT.REPO_CORRUPTED;
                break;
            case REPO_NOT_EXIST:
                finalResult=REPOSITORY_RESULT.REPO_NOT_EXIST;
                break;
            case REPO_IN_USE:
                finalResult=REPOSITORY_RESULT.REPO_IN_USE;
                break;
            case CALL_STOPPED:
                finalResult=REPOSITORY_RESULT.CALL_STOPPED;
                break;
            case CALL_CANNOT_RESUME:
                finalResult=REPOSITORY_RESULT.CALL_CANNOT_RESUME;
                break;
            case MAINTENANCE_IN_PROGRESS:
                finalResult=REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS;
                break;
            case REPO_EXIST:
                finalResult = REPOSITORY_RESULT.REPO_EXIST;
                break;
            case INCORRECT_ENCRYPTION_PASSWORD:
                finalResult = REPOSITORY_RESULT.INCORRECT_ENCRYPTION_PASSWORD;
                break;
            case NO_FREE_SPACE:
                finalResult = REPOSITORY_RESULT.NO_FREE_SPACE;
                break;
            case HPE_CONNECTION_UNAVAILABLE:
                finalResult = REPOSITORY_RESULT.HPE_CONNECTION_UNAVAILABLE;
                break;
            case HPE_CATALYST_STORE_NOT_EXIST:
                finalResult = REPOSITORY_RESULT.HPE_CATALYST_STORE_NOT_EXIST;
                break;
            case NAS_INSUFFICIENT_RESOURCES:
                finalResult = REPOSITORY_RESULT.NAS_INSUFFICIENT_RESOURCES;
                break;
            case REPO_SHIFTED:
            	finalResult = REPOSITORY_RESULT.REPO_SHIFTED;
            	break;
            // Any plugin error not named above becomes OTHER; no plugin error maps to
            // METADATA_BACKUP_EXISTS here.
            default:
                finalResult=REPOSITORY_RESULT.OTHER;
                break;
        }

        // The retry flag is copied from the plugin response unchanged in every branch that does
        // not throw.
        return new RepositoryCallResponse(finalResult,pluginCallResult.canRetry());
    }

    /**
     * Each listed constant maps to the plugin constant of the same name.
     */
    public static AbstractPluginBackupObject.SOURCE_TYPE toPluginType(BackupObject.SOURCE_TYPE type)
    {
        // A null type throws NullPointerException here, before any case is checked.
        switch(type) {
            case OUTLOOK:
                return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK;
            case OUTLOOK_USER:
                return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER;
            case OUTLOOK_OTHER:
                return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
            case ONE_DRIVE:
                return AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE;
            case SHARE_POINT:
                return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT;
            case SHARE_POINT_PERSONAL:
                return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL;
            case SHARE_POINT_GROUP:
                return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_GROUP;
            case O365_GROUP:
                return AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP;
            case O365_TEAMS:
                return AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS;
            case VCLOUD_VAPP:
                return AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP;
            case VCLOUD_VM:
                return AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM;
            case VM_BACKUP:
                return AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            case SELF_BACKUP:
            	return AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP;
            // Any source type not listed above fails with FeatureNotSupportedException, which is
            // unchecked, since the method declares no throws clause.
            default:
                throw new FeatureNotSupportedException("unknown type "+type);
        }
    }
}
