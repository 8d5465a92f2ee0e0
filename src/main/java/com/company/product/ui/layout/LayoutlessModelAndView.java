/*
 * Builds a page model like DefaultModelAndView but without the surrounding layout. It forwards
 * every argument unchanged and fixes doLayout to false. As a result, the given template itself is
 * the view name and no layoutContentPart entry is added. Product metadata, settings, licenses,
 * tenant, user, branding and caller model entries are filled exactly as in the parent, and caller
 * entries still override generated keys.
 */
package com.company.product.ui.layout;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;

import java.util.Map;

public class LayoutlessModelAndView extends DefaultModelAndView {

    public LayoutlessModelAndView(
            String template,
            Map<String, Object> model,
            boolean isProductionMode,
            boolean useLiveChat,
            boolean emailConfigured,
            boolean autoUpdateSupported,
            boolean useExternalDatabase,
            @N LicensingStateDto license,
            @N LicenseInfoDto secondLicense,
            TenantInfo currentTenant,
            UserInfo currentUser,
            LocalizationInfo localizationInfo,
            @N ProductInstanceInfoDto remoteInstanceInfo,
            ProductConfigurationResponseDto productConfiguration,
            BrandingMultitenancyServiceAware brandingResolver,
            SystemFormatsMultitenancyServiceAware systemFormatsResolver,
            TimezoneMultitenancyServiceAware timezoneManagementService) {
        // Passing the literal false means the parent's Boolean doLayout is never null on this
        // path. The null rules follow the parent: license, secondLicense, remoteInstanceInfo and
        // currentUser may be null. currentTenant, localizationInfo and the three resolvers are
        // dereferenced and must be present.
        super(
                template,
                model,
                false,
                isProductionMode,
                useLiveChat,
                emailConfigured,
                autoUpdateSupported,
                useExternalDatabase,
                license,
                secondLicense,
                currentTenant,
                currentUser,
                localizationInfo,
                remoteInstanceInfo,
                productConfiguration,
                brandingResolver,
                systemFormatsResolver,
                timezoneManagementService);
    }

}
