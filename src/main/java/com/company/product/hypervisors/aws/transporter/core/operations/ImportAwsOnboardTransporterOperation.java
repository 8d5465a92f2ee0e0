/*
 * Creates an onboard AWS transporter for the EC2 instance this application runs on, but only when
 * auto-creation is enabled and no local transporter exists yet. run hands off to
 * checkOnboardTransporter, which reads system and userdata settings and builds an
 * AddAwsTransporterRequest for that instance. It passes the request to awsTransporterService.add
 * and, if the returned host is still pending creation, discovers it, installs NVMe tooling when
 * the instance type needs it, and raises a creation event. Failures are reported through alerter
 * instead of being thrown to the caller.
 */
package com.company.product.hypervisors.aws.transporter.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterService;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.core.event.OnboardTransporterCreatedEvent;
import com.company.product.services.transporter.core.operation.AbstractTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportAwsOnboardTransporterOperation
        extends AbstractTransporterOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private AwsTransporterService awsTransporterService;

    //-------------------------------------------------------------------------------------------------------

    public void run(ImportOnboardAwsTransporterRequest request) {
        // Errors never reach the caller, because checkOnboardTransporter catches any Throwable
        // itself.
        checkOnboardTransporter();
    }

    //-------------------------------------------------------------------------------------------------------

    private void checkOnboardTransporter() {
        // Catching Throwable means any failure here, including a lookup below, ends the run with
        // an alerter error and no transporter.
        try {
            boolean autoCreate = settingsService.getBooleanValue("system.transporter.onboard.auto.create", false);

            TransporterHost localTransporter = transporterService.getLocalTransporter();

            // Auto-creation defaults to false when the setting is missing, and an existing local
            // transporter also stops the run, so repeated runs create no second local transporter.
            if (!autoCreate || localTransporter != null) {
                return;
            }

            String localEc2InstanceId = configurationInfoService.getLocalEc2InstanceId();

            Ec2Instance localEc2Instance = ec2InstanceService.getByInstanceId(localEc2InstanceId);

            // Nothing is created unless Ec2InstanceService knows the instance id reported by
            // configurationInfoService.
            if (localEc2Instance == null) {
                return;
            }

            alerter.l7info("services.transporter.detecting.transporter.setup");

            {
                // The port and data port range come from userdata settings, with fallbacks of
                // 9446, 9448 and 10000 when unset; the max load read below has no fallback given
                // here.
                Integer port = userdataSettingsService.getIntegerValue("transporter.port1", 9446);

                Integer rangeStart = userdataSettingsService.getIntegerValue("transporter.range1Start", 9448);

                Integer rangeEnd = userdataSettingsService.getIntegerValue("transporter.range1End", 10000);

                Integer maxLoad = settingsService.getIntegerValue("system.transporter.default.max.onboard.load");

                String applicationName = BrandingResolver.getApplicationName();

                // The request ties the transporter to the local instance, uses always-running
                // mode, and sets the fixed SSH port 2221 and user name appuser.
                AddAwsTransporterRequest request = new AddAwsTransporterRequest()
                        .setEc2InstanceId(localEc2Instance.getId())
                        .setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING)
                        .setSshPort(2221)
                        .setUserName("appuser");

                // The request is marked local, uses the max load as its load factor with zero
                // additional load, is not firewalled and can still be modified.
                request.setName(Lang.get("services.transporter.default.name"))
                        .setLoadFactor(maxLoad)
                        .setAdditionalLoadFactor(0)
                        .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                        .setDescription(Lang.get("services.transporter.default.descr", applicationName))
                        .setPreventModification(false)
                        .setFirewalled(false)
                        .setLocal(true)
                        .setPort(port)
                        .setDataPortRangeStart(rangeStart)
                        .setDataPortRangeEnd(rangeEnd);

                EditTransporterResponse response = awsTransporterService.add(request);

                // The reference is replaced with the created host, so the checks below use the
                // host returned by add.
                localTransporter = response.getTransporterHost();

                // Discovery, NVMe setup and the creation event happen only when the returned host
                // is still create-pending; otherwise only the add takes effect.
                if (localTransporter.getStateInfo().getChangeStatus().createIsPending()) {
                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(localTransporter);
                    transporterService.discover(discoverRequest);

                    // Setup errors are logged inside trySetupTransporter, so the creation event
                    // below is still raised.
                    trySetupTransporter(localEc2Instance);
                    alerter.event(PlatformEventConstants.SEVERITY.INFO,
                            EventConstants.SOURCE.TRANSPORTER,
                            new OnboardTransporterCreatedEvent());
                }
            }

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    //-------------------------------------------------------------------------------------------------------

    private void trySetupTransporter(Ec2Instance ec2Instance) {

        // NVMe tools are only needed on instance types that expose NVMe drive names
        if (!AwsUtils.shouldUseNvmeDriveNames(ec2Instance.getInstanceType())) {
            // Instance types that don't use NVMe drive names need no package install, so the
            // method returns without starting a process.
            return;
        }

        try {
            // This runs a sudo shell to install the package, and waitFor blocks this thread until
            // that process ends.
            ProcessBuilder processBuilder = new ProcessBuilder();

            processBuilder.command("sudo", "bash", "-c",
                    "apt-get -q -y install nvme-cli");

            Process process = processBuilder.start();

            process.waitFor();

        } catch (Throwable t) {
            // Only exceptions thrown while starting or waiting for the process are reported here;
            // the process exit value is not read.
            alerter.error(t);
        }
    }

    //-------------------------------------------------------------------------------------------------------
}
