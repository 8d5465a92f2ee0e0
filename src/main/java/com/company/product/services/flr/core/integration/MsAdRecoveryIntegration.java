/*
 * Implements RecoveryIntegration for the MS_AD application type. It provides one database
 * extension and fifteen consecutive type codes that all map to MsAdItem, which is also the only
 * container class, plus name-based list sorting and search attribute lookup. Its main logic turns
 * three string options, keyed by the public constants, into a single UserRecoveryOption, and any
 * other key is rejected with FeatureNotSupportedException. The list filter is NORMAL.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.msad.MsAdConstants;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.UserRecoveryOption;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Content support description for Microsoft Active Directory applications.
 */
@Service
public class MsAdRecoveryIntegration implements RecoveryIntegration {
    /**
     * These are the keys expected in the options map passed to convertSupportedOptions, where
     * their values are parsed as booleans.
     */
    public static final String OPTION_USER_RECOVERY_PASSWORD_RANDOM = "msad.user.recovery.password.random";
    public static final String OPTION_USER_RECOVERY_ACCOUNT_DISABLE = "msad.user.recovery.account.disable";
    public static final String OPTION_USER_RECOVERY_PASSWORD_CHANGE = "msad.user.recovery.password.change.on.logon";


    @Override
    public List<String> getSupportedAppDbExtensions() {
        return CollectionUtils.arl("dit");
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        return CollectionUtils.map(
            15.0F, MsAdItem.class,
            16.0F, MsAdItem.class,
            17.0F, MsAdItem.class,
            18.0F, MsAdItem.class,
            19.0F, MsAdItem.class,
            20.0F, MsAdItem.class,
            21.0F, MsAdItem.class,
            22.0F, MsAdItem.class,
            23.0F, MsAdItem.class,
            24.0F, MsAdItem.class,
            25.0F, MsAdItem.class,
            26.0F, MsAdItem.class,
            27.0F, MsAdItem.class,
            28.0F, MsAdItem.class,
            29.0F, MsAdItem.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        return CollectionUtils.arl(MsAdItem.class);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.MS_AD;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String name) {
        return MsAdConstants.SEARCH_ATTRIBUTE.valueOf(name);
    }

    @Override
    public void sortListResult(ApplicationItem[] items) {
        // Null or empty arrays return at once; otherwise the array is sorted in place.
        if (items == null || items.length == 0) return;

        Arrays.sort(items, (o1, o2) -> {
            // Sort by object name
            String c1 = o1.getName();
            String c2 = o2.getName();

            // The identity check covers two nulls. A null name sorts before any non-null name, and
            // the rest compare ignoring case, e.g. beta, Alpha, null becomes null, Alpha, beta.
            return c1 == c2 ? 0
                : c1 == null ? -1
                : c2 == null ? 1
                : c1.compareToIgnoreCase(c2);
        });
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        List<OlrDownloadRequest.DownloadOption> result = new ArrayList<>();
        // Each flag stays null until its key is seen, which is how the check below detects a
        // missing key.
        Boolean randomPassword = null, disableAccount = null, forcePasswordChange = null;
        // A null map throws NullPointerException here, and an empty map produces an empty result.
        for (String key : options.keySet()) {
            switch (key) {
                case OPTION_USER_RECOVERY_PASSWORD_RANDOM:
                    // Boolean.valueOf yields true only for the text true in any letter case; null
                    // or any other text, e.g. yes or 1, gives false.
                    randomPassword = Boolean.valueOf(options.get(key));
                    break;
                case OPTION_USER_RECOVERY_ACCOUNT_DISABLE:
                    disableAccount = Boolean.valueOf(options.get(key));
                    break;
                case OPTION_USER_RECOVERY_PASSWORD_CHANGE:
                    forcePasswordChange = Boolean.valueOf(options.get(key));
                    break;
                default:
                    // Any key other than the three constants aborts the whole conversion, even if
                    // all three were also supplied.
                    throw new FeatureNotSupportedException("unknown option value");
            }
        }

        // An option is produced only when all three keys are present; otherwise the list stays
        // empty, e.g. supplying only the random-password key gives no option.
        if (randomPassword != null && disableAccount != null && forcePasswordChange != null) {
            // Each false maps to NOT_DEFINED rather than to an opposite setting, e.g. random true,
            // disable false and change true give GENERATE_RANDOM, NOT_DEFINED and ENABLE.
            UserRecoveryOption userRecoveryOption = new UserRecoveryOption(
                randomPassword ? UserRecoveryOption.PASSWORD_TYPE.GENERATE_RANDOM : UserRecoveryOption.PASSWORD_TYPE.NOT_DEFINED,
                disableAccount ? UserRecoveryOption.ACCOUNT_STATE.DISABLE : UserRecoveryOption.ACCOUNT_STATE.NOT_DEFINED,
                forcePasswordChange ? UserRecoveryOption.PASSWORD_CHANGE_ON_LOGON.ENABLE : UserRecoveryOption.PASSWORD_CHANGE_ON_LOGON.NOT_DEFINED
            );

            result.add(userRecoveryOption);
        }

        return result;
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.ad.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        return FlrConstants.LIST_FILTER.NORMAL;
    }
}
