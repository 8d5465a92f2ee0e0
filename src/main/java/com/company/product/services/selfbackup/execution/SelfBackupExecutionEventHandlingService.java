/*
 * Ties backup system lifecycle events to the execution records kept by SelfBackupExecutionService
 * and keeps that history pruned. When the tenant is enabled outside multitenancy mode, it hands
 * itself to the alerter on startup and queues a periodic removal task. After enabling, it fails
 * executions that were left unfinished. A started event creates a RUNNING execution, and stopped,
 * failed and finished events close the oldest running one with the matching state.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SelfBackupExecutionEventHandlingService implements TenantLifecycleAware
{

	@Autowired
	private SelfBackupExecutionService selfBackupExecutionService;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	@Qualifier( "SettingsService" )
	protected SettingsService settingsService;

	@Autowired
	@Qualifier( "AlerterSelfBackup" )
	protected Alerter alerter;


	@Override
	public void tenantEnable( TenantLifecycleRequest request ) throws Exception
	{
		// In multitenancy mode nothing is registered or scheduled here.
		if( MultitenancyInfoService.isMultitenancyModeEnabled() )
			return;

		// Only a startup request registers this instance; other enable requests still go on to
		// queue the removal task.
		if( request.isStartup() )
			alerter.addListenersForInstance( this );

		scheduleSelfBackupExecutionRemoval();
	}

	@Override
	public void tenantAfterEnable( TenantLifecycleRequest request )
	{
		if( MultitenancyInfoService.isMultitenancyModeEnabled() )
			return;

		// Any execution still CREATED or RUNNING when the tenant finishes enabling is turned to
		// FAILED.
		cleanupOrphanExecutions();
	}

	/**
	 * Failures are passed to alerter.error instead of being thrown, in this handler and in the
	 * three below.
	 */
	@EventListener
	private void onBackupSystemStartedEvent( BackupSystemStartedEvent event )
	{
		try
		{
			this.selfBackupExecutionService.createExecution();
		}
		catch( Exception e )
		{
			alerter.error( e );
		}
	}

	@EventListener
	private void onBackupSystemStoppedEvent( BackupSystemStoppedEvent event )
	{
		try
		{
			this.selfBackupExecutionService.finishExecution( SelfBackupExecution.STATE.STOPPED );
		}
		catch( Exception e )
		{
			alerter.error( e );
		}
	}

	@EventListener
	private void onBackupSystemFailedAlarm( BackupSystemFailedAlarm event )
	{
		try
		{
			this.selfBackupExecutionService.finishExecution( SelfBackupExecution.STATE.FAILED );
		}
		catch( Exception e )
		{
			this.alerter.error( e );
		}
	}

	@EventListener
	private void onBackupSystemFinished( BackupSystemFinishedEvent event )
	{
		try
		{
			this.selfBackupExecutionService.finishExecution( SelfBackupExecution.STATE.SUCCEEDED );
		}
		catch( Exception e )
		{
			this.alerter.error( e );
		}
	}

	private void cleanupOrphanExecutions()
	{
		try
		{
			this.selfBackupExecutionService.failNotFinishedExecutions();
		}
		catch( Exception e )
		{
			this.alerter.error( e );
		}
	}

	private void scheduleSelfBackupExecutionRemoval()
	{
		String name = Lang.get( "services.selfbackup.execution.task.name" );

		// Runs as the master system account on a silent schedule that repeats every 6 hours,
		// queued under the localized task name.
		this.taskExecutorService.queueUnique(
		                        name, BasicAccountInfo.createMasterSystem(),
		                        Schedule.createPeriodical(
		                             UUID.randomUUID(), name,
		                             ScheduleConstants.EveryType.HOUR, 6, null
		                        ).beSilent(),
		                        ( TaskClosure ) factory -> {

			                        Map<String, TenantInfo> tenants =
			                        this.multitenancyInfoService.getEnabledLocalTenants();
			                        // Each tenant from the map is checked again with isEnabled and
			                        // skipped if that check fails.
			                        for( String tid : tenants.keySet() )
			                        {
				                        if( MultitenancyInfoService.isEnabled( tid ) )
					                        killExpiredSelfBackupExecutions( tid );
			                        }
		                        }
		                   );
	}

	/**
	 * The settings read and the removal both run as the system account for tenant tid.
	 */
	private void killExpiredSelfBackupExecutions( String tid )
	{
		new RunAsClosure()
		{
			@Override
			public <T> T execute() throws Exception
			{
				String daysStr =
				SelfBackupExecutionEventHandlingService.this.settingsService.getValue(
				    "system.selfbackup.executions.store.days"
				);
				// The setting must hold an integer number of days, otherwise parseInt throws
				// NumberFormatException. With 30, executions added more than 30 days before now
				// are removed.
				int ttlDays = Integer.parseInt( daysStr );
				DateTime killAllBefore = new DateTime().minusDays( ttlDays );
				SelfBackupExecutionEventHandlingService.this.alerter.l7info(
				    "services.selfbackup.execution.killing.starts", killAllBefore
				);
				SelfBackupExecutionEventHandlingService.this.selfBackupExecutionService.removeOlderThan(
				    killAllBefore
				);
				return null;
			}
		}.runAsSystemNoException( tid );
	}
}
