package com.company.product.services.settings.interfaces;

import com.company.product.services.i18n.core.model.SystemFormatsInfo;

/**
 * Provides system formats information in multi-tenant mode.
 */
public interface SystemFormatsMultitenancyServiceAware {

    /**
     * Returns information about system formats.
     * @return {@link SystemFormatsInfo}
     */
    SystemFormatsInfo getSystemFormatsInfo();
}
