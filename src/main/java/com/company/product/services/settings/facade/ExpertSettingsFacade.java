/*
 * Remote facade for expert settings, requiring PERMISSION_MANAGE_EXPERT_SETTINGS. Batch reads and
 * writes check every key against the expert metadata map and then go to the SettingsService bean.
 * Any failure, access errors included, is wrapped in SettingsManagementException. The single-key
 * getValue and setValue perform no lookup or write.
 */
package com.company.product.services.settings.facade;

import com.company.product.api.services.settings.ExpertSettingsManagement;
import com.company.product.api.services.settings.SettingsManagementException;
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

/**
 * Manages Expert Settings.
 */
@Service
@RemotingApiAction(ExpertSettingsManagement.class)
public class ExpertSettingsFacade extends AbstractSettingsFacade implements ExpertSettingsManagement {

	/**
	 * This is the same qualified bean that SettingsFacade uses, so the two facades differ in which
	 * metadata map gates access.
	 */
	@Autowired
	@Qualifier("SettingsService")
    private SettingsService settingsService;
	  	
  	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")   
  	@Override
	public List<String> getValues(String... keys) throws SettingsManagementException {
		try {
            // All keys are checked before the service is called, so one unreadable key rejects the
            // whole batch and nothing is returned.
            for (String key : keys) {
                checkAccess(key, SettingMetadata.ACCESS.R);
            }
			return settingsService.getValues(keys);
		} catch (Throwable t) {
			throw new SettingsManagementException(t);
		}
	}

	// Single-value access is not supported for expert settings
	@Override
	public String getValue(String key) throws SettingsManagementException {
		return null;
	}

	@Override
	public void setValue(String key, String value) throws SettingsManagementException {
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")   
  	@Override
	public void setValues(String... keyValuePairs) throws SettingsManagementException {
		try {
            // Keys sit at even indexes of the alternating key/value array; e.g. {"a","1","b","2"}
            // checks "a" and "b". With an odd length such as 3, index 2 is also checked as a key.
            for (int i=0; i<keyValuePairs.length;i = i + 2) {
                String key = keyValuePairs[i];
                checkAccess(key, SettingMetadata.ACCESS.W);
            }
			// This point is reached only after every key passed its write check.
			settingsService.setValues(keyValuePairs);
		} catch (Throwable t) {
			throw new SettingsManagementException(t);
		}
	}

    @Override
    protected SettingMetadata getSettingMetadata(String key) {
        // Keys absent from the expert map yield null, which checkAccess turns into a
        // missing-setting error.
        return SettingsConstants.defaultExpertSettingsMap.get(key);
    }
}
