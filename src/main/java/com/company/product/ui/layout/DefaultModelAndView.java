/*
 * Builds the Spring ModelAndView for UI pages, filling its model with product metadata, client
 * settings, licensing, tenant, user and branding data. Product metadata comes from a static
 * defaults map built once from the local product version or, for a remote tenant, from the remote
 * instance info. Objects are mostly stored as Base64-encoded Gson JSON produced by encodeObject,
 * and flags are stored as "true" or "false" strings. With layout enabled, the view is "default"
 * and the requested template travels in layoutContentPart. Caller model entries are added last.
 */
package com.company.product.ui.layout;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.company.product.services.multitenancy.core.web.MtInfo;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.springframework.web.servlet.ModelAndView;

public class DefaultModelAndView extends ModelAndView {

    /**
     * This must stay declared before the static block and defaults. Static initializers run in
     * textual order, and both of them use gson, defaults through encodeObject.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();
    private static final String applicationPermissions;

    static {
        // Each default permission name maps to itself, so a list [A, B] becomes {"A":"A","B":"B"}.
        // The JSON is built once and shared by every page.
        Map<String, String> permissionMap = new HashMap<>(AuthenticationConstants.defaultListPermissions.size());
        for (String pm : AuthenticationConstants.defaultListPermissions) {
            permissionMap.put(pm, pm);
        }
        applicationPermissions = gson.toJson(permissionMap);
    }

    /**
     * A double-brace HashMap built once at class load. The layout keys are always present. If
     * reading the version data throws, entries put before the failure remain, and the two version
     * keys become "N/A".
     */
    protected static final Map<String, String> defaults = new HashMap<String, String>() {{
        put("layoutKeywords", "VM, project");
        put("layoutLanguage", "en");
        put("layoutDescription", "VM project");
        put("layoutRobots", "index, follow");
        put("layoutTitle", "project");
        put("layoutPragma", "no-cache");
        try {
            ProductVersion pv = VersionService.getProductVersion();
            put("applicationName", pv.getProductName());
            put("applicationVersion", pv.getVersion());
            put("applicationVersionShort", pv.getShortVersion());
            put("applicationVersionBuild", pv.getBuild());
            put("applicationBuildDate", String.valueOf(pv.getBuildTimestamp()));
            put("applicationCopyright", pv.getCopyright());
            put("applicationWebsiteUrl", pv.getWebsiteUrl());
            put("applicationSalesEmail", pv.getSalesEmail());
            put("applicationSupportEmail", pv.getSupportEmail());
            put("applicationSupportPackageUploadUrl", pv.getProductSupportPackageUploadUrl());
            put("applicationCompany", pv.getCompany());
            put("applicationUpdateCheckUrl", pv.getUpdateCheckUrl());
            put("applicationHelpCenterUrl", pv.getHelpCenterUrl());
            put("applicationKnowledgeBaseUrl", pv.getKnowledgeBaseUrl());
            put("applicationSupportChatUrl", pv.getSupportChatUrl());
            put("applicationSupportUrl", pv.getSupportUrl());
            put("applicationPrivacyPolicyUrl", pv.getPrivacyPolicyUrl());
            put("masterTenantUuid", "0");
            put("applicationPhone", pv.getPhone());
            // A fresh ApplicationOsInfo is serialized here, so these flags describe the host that
            // loaded this class.
            put("applicationOs", encodeObject(new ApplicationOsInfo()));
        } catch (Exception e) {
            put("applicationVersion", "N/A");
            put("applicationVersionShort", "N/A");
        }
    }};

    private DefaultModelAndView() {
        super();
    }

    /**
     * doLayout is unboxed, so it must not be null. localizationInfo, currentTenant and the three
     * resolvers are dereferenced unconditionally. license, secondLicense, remoteInstanceInfo and
     * currentUser may be null.
     */
    public DefaultModelAndView(
            String template,
            Map<String, Object> model,
            Boolean doLayout,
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
            TimezoneMultitenancyServiceAware timezoneManagementService
    ) {
        // The model is an anonymous HashMap whose initializer fills it, reading the captured
        // constructor parameters, before super receives it.
        super(doLayout ? "default" : template, new HashMap<String, Object>() {{
            if (doLayout) {
                put("layoutContentPart", template);
            }

            // For a remote tenant, defaults is never copied. If remoteInstanceInfo is also null,
            // the metadata and layout keys are absent from the model.
            if (MultitenancyInfoService.isRemoteTenant()) {
                replaceWithMetadataOfRemoteTenant(this, remoteInstanceInfo);
            } else {
                this.putAll(defaults);
            }

            put("emailConfigured", String.valueOf(emailConfigured));

            put("productConfiguration", encodeObject(productConfiguration));
            put("useLiveChat", String.valueOf(useLiveChat));
            put("autoUpdateSupported", String.valueOf(autoUpdateSupported));
            put("useExternalDatabase", String.valueOf(useExternalDatabase));
            put("clientLocale", localizationInfo.getLocale());
            put("localizationModuleIdentifier", ExpertLocalizationUtils.toFileString(localizationInfo.getLocalizationModuleIdentifier()));
            put("localizationPaths", ExpertLocalizationConstants.UI_LOCALIZATION_PATHS);
            put("localizationFileName", "messages");

            SystemFormatsInfo systemFormatsInfo = systemFormatsResolver.getSystemFormatsInfo();
            put("systemFormatsInfo", encodeObject(systemFormatsInfo));

            put("layoutPageTitle", brandingResolver.getFullProductName());
            put("isProductionMode", String.valueOf(isProductionMode));
            // A null license still becomes a value, namely the Base64 of "null", rather than a
            // missing key.
            put("applicationLicense", encodeObject(license));
            put("applicationSecondLicense", encodeObject(secondLicense));

            put("applicationTimezones", timezoneManagementService.getRawTimezoneList());
            put("applicationDefaultTimezone", timezoneManagementService.getDefaultTimezone());

            // Endpoints are stored as plain JSON, unlike the Base64 objects around them, and
            // applicationApi repeats its API value under its own key.
            HttpEndpointInfo httpEndpointInfo = HttpEndpointInfo.create(currentTenant.getIdentifier());
            MtInfo mtInfo = new MtInfo(currentTenant, MultitenancyInfoService.isMultitenancyModeEnabled());

            put("applicationEndpoints", gson.toJson(httpEndpointInfo));
            put("applicationMt", encodeObject(mtInfo));

            put("applicationUser", encodeObject(currentUser));

            put("applicationApi", httpEndpointInfo.getApi());

            put("applicationPermissions", applicationPermissions);

            // Branding keys are set only when web settings exist. Otherwise the page receives none
            // of them, not empty values.
            BrandingInfo brandingInfo = brandingResolver.getWebSettings();
            if (brandingInfo != null) {
                put("pageBackground", brandingInfo.getBgPath());
                put("pageFavicon", brandingInfo.getBookmarkIconPath());
                put("headerFooterColor", brandingInfo.getHeaderFooterColor());
                put("headerFooterOpacity", brandingInfo.getHeaderFooterOpacity());
                put("mainBodyColor", brandingInfo.getMainBodyColor());
                put("mainBodyOpacity", brandingInfo.getMainBodyOpacity());
                put("navBgColor", brandingInfo.getNavBgColor());
                put("navActiveItemBgColor", brandingInfo.getNavActiveItemBgColor());
                put("navActiveItemColor", brandingInfo.getNavActiveItemColor());
                put("navActiveAccentBgColor", brandingInfo.getNavActiveAccentBgColor());
                put("navItemColor", brandingInfo.getNavItemColor());
                put("applicationBranding", encodeObject(brandingInfo));
            }

            // Added last, so any caller key replaces the generated value with the same name.
            if (model != null) {
                this.putAll(model);
            }
        }});
    }

    /**
     * The item goes from Gson JSON to UTF-8 bytes to Base64 text. A null item encodes the literal
     * "null", giving "bnVsbA==".
     */
    public static String encodeObject(@N Object item) {
        String rawString = item == null ? "null" : gson.toJson(item);
        byte[] encodedItem = Base64.encodeBase64(rawString.getBytes(StandardCharsets.UTF_8));
        String encodedString = new String(encodedItem, StandardCharsets.UTF_8);
        return encodedString;
    }

    /**
     * Copies version and contact metadata from the remote instance into the map. When instanceInfo
     * is null the map is left untouched. No layout, support URL, privacy policy or phone keys are
     * set here.
     */
    private static void replaceWithMetadataOfRemoteTenant(HashMap<String, Object> map, ProductInstanceInfoDto instanceInfo) {
        if (instanceInfo == null)
            return;

        map.put("masterTenantUuid", "0");

        ProductVersionResponseDto pv = instanceInfo.getProductVersion();

        map.put("applicationName", pv.getProductName());
        map.put("applicationVersion", pv.getVersion());
        map.put("applicationVersionShort", pv.getShortVersion());
        map.put("applicationVersionBuild", pv.getBuild());
        // The build date comes from the local product version, not from the remote DTO.
        map.put("applicationBuildDate", String.valueOf(VersionService.getProductVersion().getBuildTimestamp()));
        map.put("applicationCopyright", pv.getCopyright());
        map.put("applicationWebsiteUrl", pv.getWebsiteUrl());
        map.put("applicationSalesEmail", pv.getSalesEmail());
        map.put("applicationSupportEmail", pv.getSupportEmail());
        map.put("applicationSupportPackageUploadUrl", pv.getProductSupportPackageUploadUrl());
        map.put("applicationCompany", pv.getCompany());
        map.put("applicationUpdateCheckUrl", pv.getUpdateCheckUrl());
        map.put("applicationHelpCenterUrl", pv.getHelpCenterUrl());
        map.put("applicationKnowledgeBaseUrl", pv.getKnowledgeBaseUrl());
        map.put("applicationSupportChatUrl", pv.getSupportChatUrl());

        map.put("applicationOs", encodeObject(instanceInfo.getApplicationOs()));
    }
}
