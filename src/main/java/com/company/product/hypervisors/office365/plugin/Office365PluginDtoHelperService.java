/*
 * Maps the one item type the two type sets share, the Exchange mailbox, in both directions between
 * the Office 365 inventory constants and the plugin constants. Any other value in either direction
 * throws FeatureNotSupportedException, and a null argument fails with NullPointerException when it
 * is switched on.
 */
package com.company.product.hypervisors.office365.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.office365.common.Constants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;

import org.springframework.stereotype.Service;

/**
 * Converts between the Office 365 inventory types and the types the Office 365 plugin knows: only
 * the mailbox is shared.
 */
@Service
public class Office365PluginDtoHelperService {

    /**
     * Inverse of toOffice365Type; other types throw FeatureNotSupportedException.
     */
    public static PluginConstants.PluginType toPluginType(Office365Constants.TYPE type) {
        switch (type) {
            case OFFICE365_EXCHANGE_MAILBOX:
                return Constants.TYPE.MAILBOX;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }

    /**
     * The plugin's MAILBOX becomes OFFICE365_EXCHANGE_MAILBOX; every other plugin type is
     * unsupported.
     */
    public static HasTypeId toOffice365Type(Constants.TYPE type) {
        switch (type) {
            case MAILBOX:
                return Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }
}
