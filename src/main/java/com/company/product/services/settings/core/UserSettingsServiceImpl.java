/*
 * Per-user settings store that shares the AbstractSettingsService logic but uses the user default
 * map; its owner is the user of the account making the current call.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("UserSettingsService")
public class UserSettingsServiceImpl extends AbstractSettingsService {

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    public UserSettingsServiceImpl() {
        setDefaultSettingsMap(SettingsConstants.defaultUserSettingsMap);
    }

    @Override
    protected User getOwnerParameter() {

        BasicAccountInfo thisAccount = BasicAccountInfo.create();

        try {
            // The user is looked up by the current account's id on every call. A lookup failure is
            // reported and yields null, the same owner the global service returns.
            return authenticationInfoService.getUserById(thisAccount.getUserId());

        } catch (AuthenticationServiceException e) {

            alerter.error(e);

            return null;
        }

    }

}
