/*
 * Answers questions about this installation and what is configured in it. Identifiers and the EC2
 * instance id come from settings read as the master tenant, with empty values turned into null.
 * The install date comes from the file system, and the configuration summary combines integration
 * beans, entity counts and the transporter service.
 */
package com.company.product.services.util.configuration;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Facts about this installation: its identifiers, when it was installed, whether it runs on AWS
 * EC2, and which parts of the product are configured.
 */
@Service
public class ConfigurationInfoService {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterService transporterService;

    /**
     * Used to find every ConfigurationInfoIntegration bean at call time.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * EC2 instance id detected at startup, or null when not running on EC2.
     */
    public String getLocalEc2InstanceId() {
        return getMasterSetting(SettingsConstants.SYSTEM_METADATA_EC2_INSTANCE_ID);
    }

    public boolean isAwsEc2Install() {
        // True only when the setting holds non-empty text, since getMasterSetting maps empty text
        // to null.
        return getLocalEc2InstanceId() != null;
    }

    public String getProductInstallationUuid() {
        return getMasterSetting(SettingsConstants.SYSTEM_PRODUCT_INSTANCE_UUID);
    }

    public String getUsageAnonymizedId() {
        return getMasterSetting(SettingsConstants.SYSTEM_PRODUCT_USAGE_ANONYMIZED_ID);
    }

    /**
     * When the installation's data folder was created; the current time when that is unknown.
     */
    public DateTime getInstallationDate() {
        try {
            // The relative path resolves against the process working directory, so the date is
            // that of the userdata folder there.
            BasicFileAttributes attributes = Files.readAttributes(new File("userdata").toPath(), BasicFileAttributes.class);
            return new DateTime(attributes.creationTime().toMillis());
        } catch (Throwable t) {
            // Any failure, such as a folder that does not exist, falls back to now, so repeated
            // calls then return different times.
            return DatetimeUtils.getCurrentDatetime();
        }
    }

    /**
     * What is configured in the current tenant: inventory when any integration reports discovered
     * items, backup when a repository exists, transporters when one answers.
     */
    public ProductConfigurationResponse getProductConfiguration() {
        boolean inventory = false;
        // Stops at the first integration that reports itself configured; with no such beans,
        // inventory stays false.
        for (ConfigurationInfoIntegration integration : applicationContext.getBeansOfType(ConfigurationInfoIntegration.class).values()) {
            if (integration.isConfigured()) {
                inventory = true;
                break;
            }
        }
        // Each flag tests a count greater than zero, so a single repository, backup object or tape
        // device is enough.
        boolean backup = gr.getInstanceCount(BackupRepository.class) > 0;
        boolean transporter = transporterService.isConfigured();
        boolean hasBackups = gr.getInstanceCount(BackupObject.class) > 0;
        boolean hasTapeDevices = gr.getInstanceCount(TapeDevice.class) > 0;
        // The three trailing lists are always passed empty.
        return new ProductConfigurationResponse(inventory, backup, transporter, hasBackups, hasTapeDevices,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    private String getMasterSetting(String name) {
        // The read runs as the master tenant, whatever tenant the caller is in, and goes through
        // runAsMasterNoException.
        String value = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) settingsService.getValue(name);
            }
        }.runAsMasterNoException();
        // Both null and empty text become null; for example, an empty instance id makes
        // isAwsEc2Install false.
        return value == null || value.isEmpty() ? null : value;
    }
}
