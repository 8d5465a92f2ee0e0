/*
 * Builds the model-and-view for UI pages. create gathers the current tenant and user, the live
 * chat, email, auto-update and external database flags, an optional second license, the product
 * configuration and localization, and passes them with the caller's view name, model and license
 * into a LayoutlessModelAndView. Tenant-dependent services are chosen on each call: when
 * MultitenancyInfoService reports a remote tenant, MspPreLoadService answers, otherwise the local
 * service does. Failures while fetching the second license or the product configuration are sent
 * to the alerter and leave those values null, so the page is still built.
 */
package com.company.product.ui.utils;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.interfaces.BrandingMultitenancyServiceAware;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.facade.LicensingDtoService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationService;
import com.company.product.services.util.expert.localization.core.call.GetCurrentLocalizationInfoResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.layout.LayoutlessModelAndView;
import com.company.product.ui.layout.LocalizationInfo;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ModelAndViewFactory {

    /**
     * Answers for remote tenants. It also implements the email, timezone, formats and branding
     * interfaces returned by the getters below, and the licensing, OS and instance queries used in
     * create.
     */
    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private EmailService emailService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    private ConfigurationInfoManagement configurationInfoManagement;

    @Autowired
    private LicensingDtoService licensingDtoService;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    private ExpertLocalizationService expertLocalizationService;

    /**
     * Receives the errors caught in the second-license and product-configuration lookups.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Read once by init after injection; every view built afterwards reuses this value.
     */
    private boolean isProductionMode;

    @PostConstruct
    private void init() {
        isProductionMode = VersionService.isProductionMode();
    }

    /**
     * Creates {@link LayoutlessModelAndView}
     */
    public ModelAndView create(String viewName, @N Map<String, Object> model, @N LicensingStateDto license) {
        // currentUser is dereferenced directly on the next lines, so the authentication service
        // must return a user for the calling thread.
        TenantInfo currentTenant = this.multitenancyInfoService.getTenantInfo();
        UserInfo currentUser = this.authenticationInfoService.getLoggedUserInfoCurrent();

        boolean hasRightChatSupport = Arrays.asList(currentUser.getPermissions()).contains("PERMISSION_SHOW_LIVE_CHAT");
        // Asks the tenant-appropriate email service, so for a remote tenant the configuration is
        // checked through the preload service.
        boolean emailConfigured = getEmailService().isConfigured();
        // Live chat needs all three conditions: the user's exact PERMISSION_SHOW_LIVE_CHAT
        // permission, the license property (defaulting to true), and system.live.chat.enable
        // (defaulting to false). An unset setting therefore keeps chat off.
        boolean useLiveChat     = hasRightChatSupport &&
                mspPreLoadService.canDo(LicensingConstants.PROPERTY.SYS_CAN_LIVE_CHAT, true) &&
                mspPreLoadService.getBooleanValue("system.live.chat.enable", false);

        boolean autoUpdateSupported = mspPreLoadService.isSupportCurrentOS();
        LicenseInfoDto secondLicense = getSecondLicenseInfo();
        boolean useExternalDatabase = mspPreLoadService.isExternalDatabaseUsed();
        ProductConfigurationResponseDto productConfigurationDto = getProductConfigurationInfo(currentUser);
        ProductInstanceInfoDto remoteInstanceInfo = mspPreLoadService.getInstanceInfo();
        LocalizationInfo localizationInfo = getLocalizationInfo();

        return new LayoutlessModelAndView(viewName, model, isProductionMode, useLiveChat, emailConfigured, autoUpdateSupported, useExternalDatabase, license, secondLicense,
                                             currentTenant, currentUser, localizationInfo, remoteInstanceInfo, productConfigurationDto,
                                             getBrandingResolver(), getSystemFormatsResolver(), getTimezoneManagementService());
    }

    private LocalizationInfo getLocalizationInfo() {
        // Runs the lookup inside a RunAsClosure via runAsMasterSystemNoException and casts the
        // result to LocalizationInfo. execute builds that value from the module identifier and
        // locale of the current localization response.
        return (LocalizationInfo) new RunAsClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                GetCurrentLocalizationInfoResponse localizationResponse = expertLocalizationService.getCurrentLocalizationInfo();
                return (T)new LocalizationInfo(localizationResponse.getLocalizationModuleIdentifier(), localizationResponse.getLocale());
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Returns null both when there is no second license and when any Throwable is raised while
     * loading it or its usage; only the second case is reported to the alerter.
     */
    private LicenseInfoDto getSecondLicenseInfo() {
        LicenseInfoDto secondLicense = null;
        try {
            LicenseInfoResponse licenseInfo = mspPreLoadService.getSecondLicenseInfo();
            if (licenseInfo == null) {
                return null;
            }

            // The usage summary is requested with a null argument, and only after a license is
            // found. The two are then merged into one DTO.
            ResourceUsageSummaryResponse usageInfo = mspPreLoadService.getResourceUsageSummary(null);

            secondLicense = this.licensingDtoService.toDto(licenseInfo, usageInfo);
        } catch (Throwable e) {
            this.alerter.error(e);
        }
        return secondLicense;
    }

    /**
     * Loads configuration only for a real signed-in user, so null or anonymous users get null.
     * Remote tenants read it from the preload service and local ones from
     * ConfigurationInfoManagement; any Exception is reported and also yields null.
     */
    private ProductConfigurationResponseDto getProductConfigurationInfo(UserInfo currentUser) {
        ProductConfigurationResponseDto productConfigurationDto = null;
        try {
            if ((currentUser != null) && !AuthenticationInfoService.isAnonymousUser(currentUser.getId())) {
                productConfigurationDto = MultitenancyInfoService.isRemoteTenant() ?
                    mspPreLoadService.getProductConfiguration() : configurationInfoManagement.getProductConfiguration();
            }
        }
        catch (Exception e) {
            this.alerter.error(e);
        }
        return productConfigurationDto;
    }

    // -----------------------------------------------------------------------
    // Multitenancy support methods
    // -----------------------------------------------------------------------

    private EmailMultitenancyServiceAware getEmailService() {
        // Each getter re-evaluates isRemoteTenant on every call, so one bean serves both local and
        // remote tenants.
        return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService : emailService;
    }

    /**
     * Protected, so subclasses can reuse or override the tenant choice for timezone, formats and
     * branding.
     */
    protected TimezoneMultitenancyServiceAware getTimezoneManagementService() {
        return MultitenancyInfoService.isRemoteTenant() ? this.mspPreLoadService : this.timezoneManagementService;
    }

    protected SystemFormatsMultitenancyServiceAware getSystemFormatsResolver() {
        return MultitenancyInfoService.isRemoteTenant() ? this.mspPreLoadService : this.systemFormatsResolver;
    }

    protected BrandingMultitenancyServiceAware getBrandingResolver() {
        return MultitenancyInfoService.isRemoteTenant() ? this.mspPreLoadService : this.brandingResolver;
    }
}
