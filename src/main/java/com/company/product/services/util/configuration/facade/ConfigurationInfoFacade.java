/*
 * Exposes installation configuration and version details as remote API calls. Each method is open
 * to the master tenant and to regular tenants alike but requires the PERMISSION_USER authority.
 * Each reads from ConfigurationInfoService or the static version source, copies the values field
 * by field into response DTOs, and wraps any failure in ConfigurationInfoManagementException.
 */
package com.company.product.services.util.configuration.facade;

import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.ConfigurationInfoManagementException;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.OsUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as the implementation behind the ConfigurationInfoManagement remote action.
 */
@Service
@RemotingApiAction(ConfigurationInfoManagement.class)
public class ConfigurationInfoFacade implements ConfigurationInfoManagement {

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public ProductConfigurationResponseDto getProductConfiguration() throws ConfigurationInfoManagementException {
        try {
            // The service computes everything; this method only translates the result into the API
            // shape.
            ProductConfigurationResponse response = configurationInfoService.getProductConfiguration();
            // The two summary flags come from the response's areAllConfigured and
            // areMandatoryConfigured, set beside the three per-service flags and the two
            // has-flags.
            return new ProductConfigurationResponseDto()
                    .setInventoryServiceConfigured(response.isInventoryServiceConfigured())
                    .setBackupServiceConfigured(response.isBackupServiceConfigured())
                    .setTransporterServiceConfigured(response.isTransporterServiceConfigured())
                    .setAllConfigured(response.areAllConfigured())
                    .setMandatoryConfigured(response.areMandatoryConfigured())
                    .setHasBackups(response.isHasBackups())
                    .setHasTapeDevices(response.isHasTapeDevices());
        } catch (Throwable t) {
            // Any Throwable, unchecked ones from the service included, reaches the caller as the
            // API's own exception type, with the Throwable passed to its constructor.
            throw new ConfigurationInfoManagementException(t);
        }
    }

    /**
     * An MSP shows its remote tenants with the version of their own installation.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public ProductInstanceInfoDto getInstanceInfo() throws ConfigurationInfoManagementException {
        try {
            // Version data comes from a static call that takes no tenant or other argument.
            ProductVersion pv = VersionService.getProductVersion();
            // The operating system name is reported beside the version, and each ProductVersion
            // field is copied one to one into a nested DTO, so a new field needs its own line
            // here.
            return new ProductInstanceInfoDto()
                    .setApplicationOs(OsUtils.getOsName())
                    .setProductVersion(new ProductVersionResponseDto()
                            .setProductName(pv.getProductName())
                            .setVersion(pv.getVersion())
                            .setShortVersion(pv.getShortVersion())
                            .setBuild(pv.getBuild())
                            .setCopyright(pv.getCopyright())
                            .setCompany(pv.getCompany())
                            .setWebsiteUrl(pv.getWebsiteUrl())
                            .setSalesEmail(pv.getSalesEmail())
                            .setSupportEmail(pv.getSupportEmail())
                            .setProductSupportPackageUploadUrl(pv.getProductSupportPackageUploadUrl())
                            .setUpdateCheckUrl(pv.getUpdateCheckUrl())
                            .setHelpCenterUrl(pv.getHelpCenterUrl())
                            .setKnowledgeBaseUrl(pv.getKnowledgeBaseUrl())
                            .setSupportChatUrl(pv.getSupportChatUrl()));
        } catch (Throwable t) {
            // Failures while reading the version or OS name surface as the same API exception as
            // in getProductConfiguration.
            throw new ConfigurationInfoManagementException(t);
        }
    }
}
