/*
 * Shared access gate for the settings facades. Each subclass supplies the metadata lookup for its
 * own key set. checkAccess compares the requested access type with the setting's remote access. It
 * throws a localized SettingServiceException when the key is unknown or the access is denied.
 */
package com.company.product.services.settings.facade;

import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.model.SettingMetadata;

public abstract class AbstractSettingsFacade {

    protected void checkAccess(String key, SettingMetadata.ACCESS accessType) throws SettingServiceException {
        SettingMetadata setting = getSettingMetadata(key);

        if (setting == null) {
            throw new SettingServiceException(Lang.get("services.setting.no.setting", key));
        }

        switch(accessType) {
            // Requesting NONE is always refused, even for a setting whose own remote access is
            // NONE.
            case NONE:
                throw new SettingServiceException(Lang.get("services.setting.no.access", key));
            case R:
                if (!setting.canRead()) {
                    throw new SettingServiceException(Lang.get("services.setting.no.access", key));
                }
                break;
            case W:
                if (!setting.canWrite()) {
                    throw new SettingServiceException(Lang.get("services.setting.no.access", key));
                }
                break;
            case RW:
                // Unlike R and W, this case needs an exact match, so a setting with remote access
                // R passes an R check but fails an RW check.
                if (!setting.getRemoteAccess().equals(accessType)) {
                    throw new SettingServiceException(Lang.get("services.setting.no.access", key));
                }
                break;
            default:
        }
    }

    /**
     * Returns null for unknown keys, which checkAccess reports as a missing setting.
     */
    protected abstract SettingMetadata getSettingMetadata(String key);
}
