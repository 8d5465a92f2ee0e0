/*
 * Remote facade for per-user settings, requiring PERMISSION_MANAGE_USER_SETTINGS. It follows the
 * same check-then-delegate pattern as the general facade. It gates keys through the user settings
 * metadata map and calls the bean qualified "UserSettingsService". Every read or write first
 * passes checkAccess for each key, and any Throwable becomes a SettingsManagementException.
 */
package com.company.product.services.settings.facade;

import com.company.product.api.services.settings.SettingsManagementException;
import com.company.product.api.services.settings.UserSettingsManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingMetadata;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(UserSettingsManagement.class)
public class UserSettingsFacade extends AbstractSettingsFacade implements UserSettingsManagement {

    /**
     * This qualifier differs from the one the other two facades use, so user settings go through
     * the bean named UserSettingsService.
     */
    @Autowired
    @Qualifier("UserSettingsService")
    private SettingsService settingsService;

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_USER_SETTINGS")
    public String getValue(String key) throws SettingsManagementException {
        try {
            // A key absent from the user map, or one that is not readable, fails here before the
            // service is called.
            checkAccess(key, SettingMetadata.ACCESS.R);
            return settingsService.getValue(key);
        } catch (Throwable t) {
            // Catching Throwable folds access and service failures into one exception type for
            // remote callers.
            throw new SettingsManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_USER_SETTINGS")
    public List<String> getValues(String... keys) throws SettingsManagementException {
        try {
            // Checking every key first makes the read all-or-nothing: one forbidden key means no
            // values come back.
            for (String key : keys) {
                checkAccess(key, SettingMetadata.ACCESS.R);
            }
            return settingsService.getValues(keys);
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_USER_SETTINGS")
    public void setValue(String key, String value) throws SettingsManagementException {
        try {
            // Unlike SettingsFacade.setValue, there is no separate validation step, so the key
            // goes straight to the metadata lookup.
            checkAccess(key, SettingMetadata.ACCESS.W);
            settingsService.setValue(key, value);
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_USER_SETTINGS")
    public void setValues(String... keyValuePairs) throws SettingsManagementException {
        try {
            // Only even indexes are treated as keys; e.g. {"theme","dark"} checks "theme" alone,
            // and "dark" is passed through unchecked.
            for (int i=0; i<keyValuePairs.length;i = i + 2) {
                String key = keyValuePairs[i];
                checkAccess(key, SettingMetadata.ACCESS.W);
            }
            // The service receives the original alternating array only after every key passed its
            // write check.
            settingsService.setValues(keyValuePairs);
        } catch (Throwable t) {
            throw new SettingsManagementException(t);
        }
    }

    @Override
    protected SettingMetadata getSettingMetadata(String key) {
        // A null result means the key is not a user setting, and checkAccess rejects it.
        return SettingsConstants.defaultUserSettingsMap.get(key);
    }
}
