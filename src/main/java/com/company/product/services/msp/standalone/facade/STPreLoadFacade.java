/*
 * Serves remote calls that read branding, timezone, format, auto-update, database, license and
 * backup-usage data. Each call passes a permission check, delegates to one or more injected
 * services, and copies the result field by field into a DTO whose setters return the DTO so they
 * can be chained. The facade holds only the final services set in the constructor, so calls need
 * no particular order. The license, usage and image calls wrap any Throwable in
 * MspManagementException, while the other calls let exceptions pass through unchanged.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;
import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.facade.LicensingDtoService;

import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(STPreLoadManagement.class)
public class STPreLoadFacade implements STPreLoadManagement {

    /**
     * All collaborators are final and assigned once by the constructor; the facade keeps no other
     * state between calls.
     */
    private final BrandingResolver brandingResolver;
    private final TimezoneManagementService timezoneManagementService;
    private final SystemFormatsResolver systemFormatsResolver;
    private final AutoUpdateService autoUpdateService;
    private final ExternalDatabaseService externalDatabaseService;
    private final LicensingService licensingService;
    private final LicensingDtoService licensingDtoService;
    private final BackupService backupService;
    private final BrandingService brandingService;

    @RemotingApiMethod
    @Secured("PERMISSION_USER")
    @Override
    public void ping() {
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BRANDING")
    @Override
    public String getFullProductName() {
        // Needs PERMISSION_VIEW_BRANDING, not the PERMISSION_USER that the timezone and format
        // calls require.
        return brandingResolver.getFullProductName();
    }

    @RemotingApiMethod
    @Secured("PERMISSION_USER")
    @Override
    public String getRawTimezoneList() {
        // Returns the resolver's list as one string, with no parsing or conversion here.
        return timezoneManagementService.getRawTimezoneList();
    }

    @RemotingApiMethod
    @Secured("PERMISSION_USER")
    @Override
    public String getDefaultTimezone() {
        return timezoneManagementService.getDefaultTimezone();
    }

    @RemotingApiMethod
    @Secured("PERMISSION_USER")
    @Override
    public SystemFormatsInfoDto getSystemFormatsInfo() {
        // The format values are read once and then mapped to API types, so every field in the DTO
        // comes from the same info object.
        SystemFormatsInfo info = systemFormatsResolver.getSystemFormatsInfo();

        // Each format value is converted by DtoHelperService.convertTo to its matching
        // ApiConstants type, while the default timezone is copied unchanged because no constant
        // type is applied to it.
        return new SystemFormatsInfoDto()
                .setClockFormat(DtoHelperService.convertTo(ApiConstants.CLOCK_FORMAT.class, info.getClockFormat()))
                .setDecimalSymbol(DtoHelperService.convertTo(ApiConstants.DECIMAL_SYMBOL.class, info.getDecimalSymbol()))
                .setLongDateFormat(DtoHelperService.convertTo(ApiConstants.LONG_DATE_FORMAT.class, info.getLongDateFormat()))
                .setShortDateFormat(DtoHelperService.convertTo(ApiConstants.SHORT_DATE_FORMAT.class, info.getShortDateFormat()))
                .setFirstDayOfWeek(DtoHelperService.convertTo(ApiConstants.FIRST_DAY_OF_WEEK.class, info.getFirstDayOfWeek()))
                .setDefaultTimezone(info.getDefaultTimezone());
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    @Override
    public boolean isSupportCurrentOS() {
        // Gated by the auto-update permission, since the answer comes from the auto-update
        // service.
        return autoUpdateService.isSupportCurrentOS();
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_EXTERNAL_DATABASE")
    @Override
    public boolean isUseExternalDatabase() {
        return externalDatabaseService.isExternalDatabaseUsed();
    }

    /**
     * Returns null rather than an empty DTO when the licensing service reports no second license,
     * so callers must handle a null result.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_LICENSE")
    @Override
    public SecondLicenseInfoDto getSecondLicenseInfo() throws MspManagementException {

        // The try block also covers the DTO copying, so a failure in a getter surfaces as
        // MspManagementException like any failure from the service.
        try {
            LicenseInfoResponse secondLicense = licensingService.getSecondLicenseInfo();

            if (secondLicense == null) {
                return null;
            }

            return new SecondLicenseInfoDto()
                    .setInstalled(secondLicense.isInstalled())
                    .setHasExpiration(secondLicense.isHasExpiration())
                    .setExpiresIn(secondLicense.getExpiresIn())
                    .setHasMaintenanceEnd(secondLicense.isHasMaintenanceEnd())
                    .setMaintenanceEndsIn(secondLicense.getMaintenanceEndsIn())
                    .setMaintenanceEndDate(secondLicense.getMaintenanceEndDate())
                    .setLimitedMode(secondLicense.isLimitedMode())
                    .setPerpetualWithSubscriptionLimitedMode(secondLicense.isPerpetualWithSubscriptionLimitedMode());


        } catch (Throwable t) {
            throw new MspManagementException(t);
        }

    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_LICENSE")
    @Override
    public ResourceUsageSummaryInfo getResourceUsageSummary(String tid) {

        // The caller's tid is forwarded as is, and only eight counts are copied: the RTR and
        // monitoring figures are not included here.
        ResourceUsageSummaryResponse summary = licensingService.getResourceUsageSummary(tid);
        return new ResourceUsageSummaryInfo()
                .setVms(summary.getVms())
                .setSockets(summary.getSockets())
                .setEc2Instances(summary.getEc2Instances())
                .setPhysicalServers(summary.getPhysicalServers())
                .setPhysicalWorkstations(summary.getPhysicalWorkstations())
                .setOffice365Users(summary.getOffice365Users())
                .setOracleDatabases(summary.getOracleDatabases())
                .setTotalNasSize(summary.getTotalNasSize());
    }


    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_LICENSE")
    @Override
    public RemoteTenantUsageDto getUsageInfo() throws MspManagementException {

        try {
            // Three licensing reads are made in turn: the installed license, the usage summary and
            // the available resources.
            LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
            // Passes null as tid, unlike getResourceUsageSummary, which forwards the caller's tid.
            ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(null);
            ResourceUsageSummaryResponse availableResource = licensingService.getAvailableResource();

            // License info and usage are merged into one DTO by LicensingDtoService, while the
            // available resources are applied separately afterwards.
            LicenseInfoDto licenseInfoDto = licensingDtoService.toDto(licenseInfo, usageInfo);

            // Used and allocated backup storage come from the backup service and are set beside
            // the license DTO.
            CollectTenantUsageBackupRepositoriesResponse backupUsage = backupService.collectRemoteTenantUsageStatistic();

            RemoteTenantUsageDto remoteTenantUsageDto = new RemoteTenantUsageDto()
                    .setLicenseInfoDto(licenseInfoDto)
                    .setUsedBackupStorage(backupUsage.getUsedBackupStorage())
                    .setAllocatedBackupStorage(backupUsage.getAllocatedBackupStorage());

            // Must run after the DTO is built, because it fills the available-resource fields on
            // that same instance in place.
            convertAvailableLicense(remoteTenantUsageDto, availableResource);

            return remoteTenantUsageDto;

        } catch (Throwable t) {
            throw new MspManagementException(t);
        }

    }

    @Override
    @RemotingApiMethod
    public byte[] getImageByPath(String path) throws MspManagementException {
        try {
            return brandingService.getImageByPath(path);
        } catch (Throwable t) {
            throw new MspManagementException(t);
        }
    }

    /**
     * Copies each available count into the matching setter on usageInfo, including the RTR and
     * monitoring variants, and changes that object in place rather than returning a new one.
     */
    private void convertAvailableLicense(RemoteTenantUsageDto usageInfo, ResourceUsageSummaryResponse availableResource) {
        usageInfo.setAvailableSockets(availableResource.getSockets())
                .setAvailableVMs(availableResource.getVms())
                .setAvailableSocketsForRtr(availableResource.getSocketsForRtr())
                .setAvailableVMsForRtr(availableResource.getVmsForRtr())
                .setAvailableEc2Instances(availableResource.getEc2Instances())
                .setAvailablePhysicalServers(availableResource.getPhysicalServers())
                .setAvailablePhysicalWorkstations(availableResource.getPhysicalWorkstations())
                .setAvailableOffice365Users(availableResource.getOffice365Users())
                .setAvailableOracleDatabases(availableResource.getOracleDatabases())
                .setAvailableTotalNasSize(availableResource.getTotalNasSize())
                .setAvailableVMsForMonitoring(availableResource.getVmsForMonitoring())
                .setAvailableSocketsForMonitoring(availableResource.getSocketsForMonitoring());
    }

    /**
     * The only constructor, taking every dependency, so Spring injects them all through it; none
     * of them is checked for null here.
     */
    public STPreLoadFacade(BrandingResolver brandingResolver, TimezoneManagementService timezoneManagementService,
                           SystemFormatsResolver systemFormatsResolver, AutoUpdateService autoUpdateService,
                           ExternalDatabaseService externalDatabaseService, LicensingService licensingService,
                           LicensingDtoService licensingDtoService, BackupService backupService,
                           BrandingService brandingService) {
        this.brandingResolver = brandingResolver;
        this.timezoneManagementService = timezoneManagementService;
        this.systemFormatsResolver = systemFormatsResolver;
        this.autoUpdateService = autoUpdateService;
        this.externalDatabaseService = externalDatabaseService;
        this.licensingService = licensingService;
        this.licensingDtoService = licensingDtoService;
        this.backupService = backupService;
        this.brandingService = brandingService;
    }
}
