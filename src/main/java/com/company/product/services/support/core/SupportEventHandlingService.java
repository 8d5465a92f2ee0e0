/*
 * Handles the support-bundle side of tenant lifecycle and setting changes. On enable it registers
 * the "support-data" storage folder at master-tenant startup and starts bundle-sending scheduling
 * as that tenant's system account. After enable it queues a task that regenerates and sends each
 * queued bundle, then settles bundles left in progress. On disable it stops the scheduling. A
 * change to the schedule setting reschedules it. Failures in the queued task and the setting
 * handler go to the alerter instead of being thrown.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.operations.ScheduleSupportBundleSendingOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SupportEventHandlingService implements TenantLifecycleAware {
	
	@Autowired private ScheduleSupportBundleSendingOperation scheduleSupportBundleSendingOperation;
	@Autowired @Qualifier("AlerterMain") protected Alerter alerter;
	@Autowired private StorageFolderService storageFolderService;
	@Autowired private TaskExecutorService taskExecutorService;
	@Autowired private SupportBundleService supportBundleService;
	@Autowired private SupportService supportService;
	@Autowired private GenericResolver gr;
	
	@PostConstruct 
	private void init() {
		
		alerter.addListenersForInstance(this);
		
	}
	
	@Override public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		
		// Registration needs both a startup request and the master tenant; other enables skip it.
		// SupportService.download later resolves files under this same "support-data" name.
		if (request.isStartup() && request.isMasterTenant()) {
			
			storageFolderService.register("support-data", true, false);
			
		}
		
		// Runs on every enable, not only at startup, under the system identity of the request's
		// tenant id.
		new RunAsClosure() {
			@Override public <T> T execute() throws Exception {
				
				scheduleSupportBundleSendingOperation.startScheduling();
				
				return null;
				
			}
		}.runAsSystemNoException(request.getTid());
		
		
	}
	
	@Override public void tenantAfterEnable(TenantLifecycleRequest request) {
		
		String name = Lang.get("services.support.task.start.orphans");
		
		// The work runs on the task executor as that tenant's system account rather than in the
		// enable call. Only a SupportBundleServiceException, which handleTenantStartup can throw
		// from getAllQueued, is caught and alerted.
		taskExecutorService.queue(name, BasicAccountInfo.createSystem(request.getTid()), factory -> {
			
			try {
				
				handleTenantStartup();
				
			} catch (SupportBundleServiceException e) {
				
				alerter.error(e);
				
			}
			
		});
		
	}
	
	/**
	 * Queued bundles are processed before in-progress ones are cleared. Each is passed with a null
	 * request, so generateAndSend applies its system defaults: silent, SYSTEM initiator, ALARM
	 * error target, skip on lock fail.
	 */
	private void handleTenantStartup() throws SupportBundleServiceException {
		
		Collection<SupportBundle> queuedBundles = supportBundleService.getAllQueued();

		for (SupportBundle sb : queuedBundles) {
			
			try {
				
				supportService.generateAndSend(null, sb);
			
			} catch (Throwable t) {
				// A failure on one bundle is alerted and the loop moves on, so one bad bundle does
				// not block the rest.
				alerter.error(t);
			}
		}
		
		// Reached even when some bundles failed, because those were caught per bundle; it is
		// skipped only if getAllQueued itself throws.
		clearAllInProgressSupportBundles();
		
	}
	
	/**
	 * A bundle with a filename is set back to READY; one without is deleted and flushed. A
	 * throwable stops the loop and is alerted, so if the second of five bundles fails, the last
	 * three are left as they were.
	 */
	private void clearAllInProgressSupportBundles() {
		
		try {
			List<SupportBundle> supportBundles = supportBundleService.getAllInProgressSupportBundles();
			
			for (SupportBundle sb : supportBundles) {
				if (sb.getFilename() != null) {
					supportBundleService.updateState(sb, SupportBundle.STATE.READY);
				} else {
					gr.removeAndFlush(sb);
				}
			}
			
		} catch (Throwable t) {
			this.alerter.error(t);
		}

		
	}

	@Override public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		
		// Only stops the tenant's bundle-sending scheduling; no bundles or files are deleted on
		// this path.
		removeAllTenantData(request.getTid());
		
	}
	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		
		// Only this setting key triggers rescheduling; every other SettingChangedEvent is ignored.
		if (event.is("system.send.support.bundles.schedule")) {
			try {
				scheduleSupportBundleSendingOperation.updateScheduling();
			} catch (SupportBundleServiceException e) {
				// Rescheduling errors are alerted, not thrown back to the event source.
				alerter.error(e);
			}
		}
		
	}
	
	
	private void removeAllTenantData(String tid) {
		
		// Uses the same system run-as for the tenant id as the start in tenantEnable, so the stop
		// runs under the identity that started it.
		new RunAsClosure() {
			@Override public <T> T execute() throws Exception {

				scheduleSupportBundleSendingOperation.stopScheduling();
			
				return null;
				
			}
		}.runAsSystemNoException(tid);
		
		
	}

}
