/*
 * Remote facade for general settings, requiring PERMISSION_MANAGE_SETTINGS. Before delegating to
 * the SettingsService bean, each method checks access for every key against the default settings
 * map. Reads need R or RW and writes need W or RW. Any Throwable reaches callers as
 * SettingsManagementException.
 */
package com.company.product.services.settings.facade;

import com.company.product.api.services.settings.SettingsManagement;
import com.company.product.api.services.settings.SettingsManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(SettingsManagement.class)
public class SettingsFacade extends AbstractSettingsFacade implements SettingsManagement {

    /**
     * ExpertSettingsFacade uses the same qualifier, so both facades share this service and differ
     * only in the metadata map that gates access.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_SETTINGS")
    @Override
	public String getValue(String key) throws SettingsManagementException {
		try {
            // A key missing from the default map fails here, before the service is queried.
            checkAccess(key, SettingMetadata.ACCESS.R);
            return settingsService.getValue(key);
		} catch (Throwable t) {
			throw new SettingsManagementException(t);
		}
	}

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_SETTINGS")
	public List<String> getValues(String... keys) throws SettingsManagementException {
		try {
            // Every key is validated first; e.g. for keys "a" and "b" where "b" is not readable,
            // the call fails and no values are fetched.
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
    @Secured("PERMISSION_MANAGE_SETTINGS")
	public void setValue(String key, String value) throws SettingsManagementException {
		try {
            // The key is validated ahead of the access check and the write, and anything thrown
            // here is wrapped by the catch below.
            ValidationUtils.assertNotNull(key, "common.error.empty.value", "key");
            checkAccess(key, SettingMetadata.ACCESS.W);
            settingsService.setValue(key, value);
		} catch (Throwable t) {
			throw new SettingsManagementException(t);
		}
	}

    @Override
    @RemotingApiMethod( isMasterTenantAllowed = true )
    @Secured("PERMISSION_MANAGE_SETTINGS")
	public void setValues(String... keyValuePairs) throws SettingsManagementException {
		try {
            // Even indexes are keys and odd indexes are values, so {"k1","v1","k2","v2"} checks k1
            // and k2. Values are never inspected here.
            for (int i=0; i<keyValuePairs.length;i = i + 2) {
                String key = keyValuePairs[i];
                checkAccess(key, SettingMetadata.ACCESS.W);
            }
            // The whole array, values included, goes to the service unchanged once all keys pass.
            settingsService.setValues(keyValuePairs);
		} catch (Throwable t) {
			throw new SettingsManagementException(t);
		}
	}

    @Override
    protected SettingMetadata getSettingMetadata(String key) {
        // Unknown keys give null, which checkAccess turns into a missing-setting error.
        return SettingsConstants.defaultSettingsMap.get(key);
    }

}
