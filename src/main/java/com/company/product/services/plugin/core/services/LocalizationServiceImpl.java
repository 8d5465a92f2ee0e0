/*
 * Plugin-facing localization that passes key lookup to Lang.get and capitalization to Thymeleaf's
 * StringUtils.capitalize, with no logic of its own.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.services.i18n.Lang;

import org.thymeleaf.util.StringUtils;

public class LocalizationServiceImpl implements LocalizationService {

    @Override
    public String get(String key) {
        return Lang.get(key);
    }

    @Override
    public String capitalize(String value) {
        return StringUtils.capitalize(value);
    }

}
