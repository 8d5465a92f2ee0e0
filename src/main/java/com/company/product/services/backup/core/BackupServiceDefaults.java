/*
 * Decides whether the master tenant's onboard backup repository still has to be made and, if so,
 * makes it from the system repository settings. Two entry points feed one creation routine: the
 * tenant-enable hook and the onboard-transporter-created listener, and both go through the same
 * settings check first. The only lasting state is the auto-created setting, which is written after
 * a successful create and attach and which stops every later attempt. Every outcome (created, no
 * transporter yet, no path, or any failure) is reported through the backup alerter rather than
 * thrown.
 */
package com.company.product.services.backup.core;

import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreateFailedEvent;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryNotCreatedYetEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.event.OnboardTransporterCreatedEvent;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the default (onboard) backup repository of the master tenant on the onboard
 * transporter, once, when system.repository.default.create asks for it: at the tenant's enable
 * when that transporter exists already, else when it is created.
 */
@Component
public class BackupServiceDefaults implements TenantLifecycleAware {

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The backup alerter serves two purposes: it registers this bean's event listeners, and it
     * receives every info event, warning alarm and error that this class produces.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Tenants other than the master are ignored entirely, so neither listener registration nor
        // creation ever happens for them.
        if (!request.isMasterTenant()) {
            return;
        }
        // Registration happens only on a startup enable, and it is what lets
        // onOnboardTransporterCreated receive OnboardTransporterCreatedEvent at all.
        if (request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
        if (isCreationPending()) {
            TransporterHost local = transporterHostService.getLocal();
            // With no local transporter yet, only an info event is raised and nothing is recorded.
            // The pending state stays as it is, so the listener below can create the repository
            // once the transporter exists.
            if (local == null) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                        new OnboardBackupRepositoryNotCreatedYetEvent(Lang.get("services.backup.onboard.no.transporter")));
            } else {
                createDefaultRepository(local);
            }
        }
    }

    @EventListener
    private void onOnboardTransporterCreated(OnboardTransporterCreatedEvent event) throws Exception {
        // The settings are checked again because the repository may already have been created at
        // enable, or the setting may have changed since then. The transporter is looked up afresh
        // rather than taken from the event.
        if (isCreationPending()) {
            createDefaultRepository(transporterHostService.getLocal());
        }
    }

    /**
     * Both settings default to false when unset. For example, auto-create true with auto-created
     * unset gives pending. Once creation succeeds, auto-created becomes true and this returns
     * false from then on.
     */
    private boolean isCreationPending() {
        return settingsService.getBooleanValue(SettingsConstants.SYSTEM_REPOSITORY_AUTO_CREATE, false)
                && !settingsService.getBooleanValue(SettingsConstants.SYSTEM_REPOSITORY_AUTO_CREATED, false);
    }

    /**
     * The repository is recorded and attached (which creates it at its path) with the
     * system.repository.default.* settings; the setting that marks it created is set only then.
     */
    private void createDefaultRepository(TransporterHost local) {
        // Any Throwable from building, creating or attaching is caught below, so neither caller
        // ever sees an exception from this method.
        try {
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(settingsService.getEnumValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_DATA_STORAGE_TYPE,
                            BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS, BackupRepository.DATA_STORAGE_TYPE.class))
                    .setCompression(settingsService.getEnumValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_COMPRESSION_LEVEL,
                            Storage.COMPRESSION.FAST, Storage.COMPRESSION.class))
                    .setDeduplication(settingsService.getBooleanValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_USE_DEDUPLICATION, false))
                    .setEncryption(settingsService.getBooleanValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_USE_ENCRYPTION, false));
            request.setTransporterId(local.getId())
                    .setName(Lang.get("services.backup.onboard.repository.name"))
                    .setType(settingsService.getEnumValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_TYPE,
                            BackupRepository.TYPE.LOCAL, BackupRepository.TYPE.class))
                    .setPath(settingsService.getStringValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_PATH, null))
                    .setUsername(settingsService.getStringValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_USERNAME, null))
                    .setPassword(settingsService.getStringValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_PASSWORD, null))
                    .setAdvancedMountOptions(settingsService.getStringValue(SettingsConstants.SYSTEM_REPOSITORY_DEFAULT_ADVANCED_MOUNT_OPTIONS, null));
            request.setMaintenanceInfo(new MaintenanceInfo());
            // A null or empty path ends the attempt with a warning alarm before anything is
            // recorded. The auto-created flag stays unset, so the next tenant enable or
            // transporter-created event tries again.
            if (request.getPath() == null || request.getPath().isEmpty()) {
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                        new OnboardBackupRepositoryCreateFailedEvent(Lang.get("services.backup.onboard.no.path")));
                return;
            }
            // The record is created first so that its result can be handed to the attach request.
            BackupRepository br = backupService.create(request);
            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
            // Attach runs with async off and errors aimed at alerts. This way the flag write below
            // is reached only after attach returns.
            attachRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
            backupService.attach(attachRequest);
            // The flag is set only after both create and attach return without throwing. If either
            // throws, control jumps to the catch, the setting stays false, and the creation
            // remains pending.
            settingsService.setValue(SettingsConstants.SYSTEM_REPOSITORY_AUTO_CREATED, Boolean.TRUE.toString());
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreatedEvent(br));
        } catch (Throwable t) {
            // The failure is logged in full, and a warning alarm carries only its description. The
            // exception is not rethrown.
            alerter.error(t);
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreateFailedEvent(Utils.getDescription(t)));
        }
    }
}
