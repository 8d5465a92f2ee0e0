package com.company.product.services.util.configuration;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.net.HttpUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 *         Sets static configuration info when appropriate in SettingsService.  Currently implemented for providing default
 *         configuration values for metadata storage into SettingsService.
 */
@Component
public class ConfigurationInfoServiceDefaults implements TenantLifecycleAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Runs only on startup and only for the master tenant, so the metadata check happens once
        // per process start and not once per tenant.
        if (request.isStartup() && request.isMasterTenant()) {
            checkAndStoreMetadata();
        }
    }

    /**
     * Triggers the calls to check and store metadata in SettingsService.  Currently, there is just specific logic for
     * pulling the metadata.
     */
    private void checkAndStoreMetadata() {
        // Any failure, including unchecked errors from host detection, is sent to the alerter and
        // never leaves tenantEnable, so enabling the tenant is not blocked.
        try {
            OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
            switch (localHostType) {
            // On these NAS and appliance host types the instance ID lookup is skipped and only an
            // info message naming the host type is logged.
            case WD_NAS:
            case QNAP_NAS:
            case SYNOLOGY_NAS:
            case ASUSTOR_NAS:
            case NETGEAR_NAS:
            case NEC_HYDRASTOR:
                alerter.l7info("services.conf.info.no.aws2", new Object[]{localHostType});
                break;
            default:
                detectEc2InstanceId();
                break;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Attempts to detect the Amazon EC2 Instance ID for this instance, but only if the appropriate disable flag is not
     * set. If the EC2 instance ID is able to be determined, it is updated in SettingsService.  If the instance
     * ID cannot be determined, then the value in SettingsService is not changed.
     */
    private void detectEc2InstanceId() {
        try {
            // The flag defaults to false, so the instance ID is updated unless the setting is
            // present and true.
            boolean disableUpdate = settingsService.getBooleanValue("system.metadata.disable.ec2.instance.id.update", false);
            if (disableUpdate) {
                alerter.l7info("services.conf.info.no.aws3", new Object[]{"system.metadata.disable.ec2.instance.id.update"});
            } else {
                String localEc2InstanceId = getLocalEc2InstanceId();
                // A null result leaves the stored setting untouched, so an earlier detected ID
                // survives a failed lookup.
                if (localEc2InstanceId != null) {
                    settingsService.setValue("system.metadata.ec2.instance.id", localEc2InstanceId);
                }
            }
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Calls AWS metadata URL to retrieve the instance ID of this compute instance.
     * 
     * @return An instance ID string or null if not found.
     */
    private String getLocalEc2InstanceId() {

        String ec2InstanceId = null;

        try {
            // The metadata address comes from a setting; by default it is the instance metadata endpoint.
            String metadataUrl = settingsService.getStringValue("system.metadata.ec2.instance.id.url", "http://169.254.169.254/latest/meta-data/instance-id");
            String contentString = HttpUtils.readHtmlPage(metadataUrl, 1000, 5000);
            // Only a body starting with "i-" is taken as an instance ID; any other response leaves
            // the result null.
            if (contentString.startsWith("i-")) {
                ec2InstanceId = contentString;
            }
        } catch (IOException e) {
            // A failed request is logged at info level and yields null.
            alerter.l7info("services.conf.info.no.aws", new Object[]{e.getLocalizedMessage()});
        }

        return ec2InstanceId;
    }
}
