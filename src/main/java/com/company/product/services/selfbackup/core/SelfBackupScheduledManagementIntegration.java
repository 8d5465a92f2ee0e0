/*
 * Answers an auto-update conflict check on behalf of self-backup. For each enabled local tenant, a
 * closure runs as the system user under that tenant. The closure skips tenants that are no longer
 * enabled, then compares the target schedule with the current self-backup schedule using the first
 * day of week. For each conflict found, the callback receives a
 * ProductUpdateSkipScheduledSelfBackupEvent, so one call may invoke the callback several times or
 * not at all.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.selfbackup.core.event.ProductUpdateSkipScheduledSelfBackupEvent;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelfBackupScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

	@Autowired
	private MultitenancyInfoService multitenancyInfoService;

	@Autowired
	private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;

	@Autowired
	private ScheduleCalculationService scheduleCalculationService;

	@Autowired
	private SystemFormatsResolver systemFormatsResolver;

	@Override
	public void handleAutoUpdateConflict(Schedule target, int minutesSpent, HandleScheduleConflictCallback callback) {
		Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();

		// The tenant map is read once before the loop, so tenants enabled after that point are not
		// visited.
		for (final String tid : tenants.keySet()) {
			new RunAsClosureNoReturn() {

				@Override
				public void execute() {

					// Checked again inside the closure because a tenant may have been disabled
					// after the map was read.
					boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);

					if (!isStillEnabled) {
						return;
					}

					// Resolved inside the closure, under the tenant being run as, and converted to
					// the enum type that the conflict check takes.
					ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());

					Schedule selfBackupSchedule = reloadBackupSystemScheduleOperation.getSchedule();
					boolean runSimultaneously = scheduleCalculationService.hasScheduleConflicts(target, selfBackupSchedule, minutesSpent, fdow);
					if (runSimultaneously) {
						callback.handle(new ProductUpdateSkipScheduledSelfBackupEvent());
					}
				}
			}.runAsSystemNoException(tid);
		}
	}
}
