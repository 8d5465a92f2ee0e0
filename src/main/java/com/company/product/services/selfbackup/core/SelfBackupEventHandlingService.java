/*
 * Ties self-backup setup and upkeep to tenant lifecycle callbacks and to two events. Every path
 * except the backup-finished handler returns at once when multitenancy mode is on. When a tenant
 * is enabled at startup, this instance is registered with the alerter; after enable, default state
 * is set up, the self-backup options are read and the backup schedule is reloaded from them. When
 * a backup finishes, the retention policy is applied to the event's targets, and when an onboard
 * repository is created, a mapping is added for it. Service exceptions in both handlers are sent
 * to the alerter and not rethrown.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreatedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.operation.InitializeDefaultStateOperation;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SelfBackupEventHandlingService implements TenantLifecycleAware {

	@Autowired
	@Qualifier("AlerterSelfBackup")
	protected Alerter alerter;

	@Autowired
	private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;

	@Autowired
	private InitializeDefaultStateOperation initializeDefaultStateOperation;

	@Autowired
	private SelfBackupService selfBackupService;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (MultitenancyInfoService.isMultitenancyModeEnabled())
			return;

		// Registration happens only on the startup pass, so later enable calls do not register
		// this instance again.
		if(request.isStartup()) {
			alerter.addListenersForInstance(this);
		}
	}

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		if (MultitenancyInfoService.isMultitenancyModeEnabled())
			return;

		initializeDefaultStateOperation.run();

		// load SelfBackup configuration
		SelfBackupOptions options = selfBackupService.getSelfBackupOptions();

		// The schedule is rebuilt from the options just read, which are fetched only after default
		// initialization has run.
		reloadBackupSystemScheduleOperation.run(options);
	}

	@EventListener
	private void onBackupSystemFinished(BackupSystemFinishedEvent event) {
		try {
			ApplyRetentionPolicyRequest request = new ApplyRetentionPolicyRequest(event.getTargets());
			selfBackupService.applyRetentionPolicy(request);
		} catch (SelfBackupServiceException e) {
			alerter.error(e);
		}
	}

	@EventListener
	private void onOnboardBackupRepositoryCreated(OnboardBackupRepositoryCreatedEvent event) {
		try {
			if (MultitenancyInfoService.isMultitenancyModeEnabled())
				return;
			selfBackupService.addMapping(event.getBackupRepository());
		} catch (SelfBackupServiceException e) {
			alerter.error(e);
		}
	}
}
