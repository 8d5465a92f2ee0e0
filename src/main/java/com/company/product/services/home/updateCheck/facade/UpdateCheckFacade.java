/*
 * Exposes the product update check as remote API calls guarded by the
 * PERMISSION_PRODUCT_UPDATE_CHECK permission, handing the actual read to UpdateCheckService. One
 * call only returns the fetched content; the other also saves it under the setting
 * "system.product.update.last.check". Both catch every Throwable, log a warning through the
 * alerter and return null, so a failed check reaches the caller as null rather than as an
 * exception.
 */
package com.company.product.services.home.updateCheck.facade;

import com.company.product.api.services.home.updateCheck.UpdateCheckManagement;
import com.company.product.api.services.home.updateCheck.UpdateCheckManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(UpdateCheckManagement.class)
public class UpdateCheckFacade implements UpdateCheckManagement {

    @Autowired
    private UpdateCheckService updateCheckService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    public String readProductUpdateCheckContent(String productUpdateCheckUrl) throws UpdateCheckManagementException {
        try {
            // getBytes() with no argument encodes the URL in the platform default charset; a null
            // URL throws here and therefore ends in the catch block, returning null.
            return updateCheckService.readProductUpdateCheckContent(productUpdateCheckUrl.getBytes());
        } catch (Throwable e) {
            alerter.l7warn("services.update.check.load.error.skip", Utils.getDescription(e));
            return null;
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    public String readAndStoreProductUpdateCheckContent(String productUpdateCheckUrl) throws UpdateCheckManagementException {
        try {
            String productUpdateCheckContent = updateCheckService.readProductUpdateCheckContent(productUpdateCheckUrl.getBytes());
            // The setting is written only after a successful read, so a failed read leaves the
            // last stored content unchanged; if this write itself fails, null is returned even
            // though content was read.
            settingsService.setValue("system.product.update.last.check", productUpdateCheckContent);
            return productUpdateCheckContent;
        } catch (Throwable e) {
            alerter.l7warn("services.update.check.load.error.skip", Utils.getDescription(e));
            return null;
        }
    }

}
