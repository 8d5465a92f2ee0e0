/*
 * Builds a map from maintenance action to schedule from a repository's desired maintenance
 * settings. A missing id, repository or maintenance info yields an empty map. Each action is added
 * only when its use flag is true and its schedule is set.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Reads the schedules a repository's maintenance settings turn on, by the action each one runs.
 */
@Component("ReloadRepositorySchedulesOperation")
public class ReloadRepositorySchedulesOperation extends AbstractRepositoryOperation {

    /**
     * The attach schedule always counts; the others only while their use flag is on. A repository
     * that no longer exists has none.
     */
    public Map<BackupService.REPO_ACTION, Schedule> getSchedulesWithAction(Long repositoryId) {
        // An EnumMap iterates in the enum's declared order and holds at most one schedule per
        // action.
        Map<BackupService.REPO_ACTION, Schedule> schedules = new EnumMap<>(BackupService.REPO_ACTION.class);
        BackupRepository br = repositoryId == null ? null : gr.get(BackupRepository.class, repositoryId);
        if (br == null || br.getMaintenanceInfo() == null) {
            return schedules;
        }
        BackupRepositoryMaintenanceInfo mi = br.getMaintenanceInfo();
        // Attach passes true as its use flag, yet a null attach schedule still leaves ATTACH out.
        put(schedules, BackupService.REPO_ACTION.ATTACH, true, mi.getAttachScheduleDesired());
        put(schedules, BackupService.REPO_ACTION.DETACH, mi.getUseDetachScheduleDesired(), mi.getDetachScheduleDesired());
        put(schedules, BackupService.REPO_ACTION.SELF_HEAL, mi.getUseSelfHealScheduleDesired(), mi.getSelfHealScheduleDesired());
        put(schedules, BackupService.REPO_ACTION.VERIFICATION, mi.getUseVerificationScheduleDesired(), mi.getVerificationScheduleDesired());
        // SPACE_RECLAIM is driven by the consolidation flag and schedule.
        put(schedules, BackupService.REPO_ACTION.SPACE_RECLAIM, mi.getUseConsolidationScheduleDesired(), mi.getConsolidationScheduleDesired());
        return schedules;
    }

    private static void put(Map<BackupService.REPO_ACTION, Schedule> schedules, BackupService.REPO_ACTION action, Boolean use, Schedule schedule) {
        // A null use flag counts as off, so a null, false or missing schedule simply leaves the
        // action out.
        if (Boolean.TRUE.equals(use) && schedule != null) {
            schedules.put(action, schedule);
        }
    }
}
