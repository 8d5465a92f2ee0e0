/*
 * Reports scheduled repository actions that would clash with an auto-update window. For each
 * enabled local tenant it runs under that tenant's identifier, loads every backup repository and
 * its per-action schedules, and checks each schedule against the target schedule. Every conflict
 * is passed to the callback as an event naming the action and the repository.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.ProductUpdateSkipScheduledRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RepositoriesScheduledManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private ScheduleCalculationService scheduleCalculationService;
    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();

        // The tenant map is read once. Each tenant is then handled in its own run-as-system block
        // keyed by its identifier.
        for (String tid : tenants.keySet()) {

            new RunAsClosureNoReturn() {

                @Override
                public void execute() {

                    // The tenant is checked again inside the block, because it may have been
                    // disabled after the map was fetched; a disabled tenant is skipped.
                    boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);

                    if (!isStillEnabled) {

                        return;
                    }

                    ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
                    // The repositories and the first day of week are fetched inside the block, so
                    // they come from the context of the tenant being processed.
                    List<BackupRepository> repos = gr.getAll(BackupRepository.class);

                    for (BackupRepository br : repos) {

                        Map<BackupService.REPO_ACTION, Schedule> schedule = reloadRepositorySchedulesOperation.getSchedulesWithAction(br.getId());

                        // Each action with a schedule is checked on its own. A repository with two
                        // conflicting actions produces two events.
                        for (BackupService.REPO_ACTION key : schedule.keySet()) {

                            boolean runSimultaneously = scheduleCalculationService.hasScheduleConflicts(target, schedule.get(key), minutesSpent, fdow);

                            if (runSimultaneously) {

                                // Each of the five listed actions maps to its own localized label.
                                // An action not listed here conflicts silently, with no event.
                                switch (key) {
                                    case ATTACH: {

                                        callback.handle(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get("autoupdate.scheduled.backup.action.repository.attach"), br.getName()));

                                        break;
                                    }
                                    case DETACH: {

                                        callback.handle(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get("autoupdate.scheduled.backup.action.repository.detach"), br.getName()));

                                        break;
                                    }
                                    case SELF_HEAL: {

                                        callback.handle(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get("autoupdate.scheduled.backup.action.repository.self.healing"), br.getName()));

                                        break;
                                    }
                                    case SPACE_RECLAIM: {

                                        callback.handle(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get("autoupdate.scheduled.backup.action.repository.space.reclaim"), br.getName()));

                                        break;
                                    }
                                    case VERIFICATION: {

                                        callback.handle(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get("autoupdate.scheduled.backup.action.repository.backup.verification"), br.getName()));

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }
}
