/*
 * Implemented once per hypervisor type. DataCollectorService finds the implementations through the
 * integration locator and calls collect for source lists and the two summary methods for job
 * options, using the backup summary only for BACKUP jobs.
 */
package com.company.product.services.aptare.core.integration;

import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * What a hypervisor type tells an outside data collector: its protectable sources, the summary of
 * the options of its backup and recovery jobs, and the container of an item.
 */
public abstract class AbstractHypervisorCollectorServiceIntegration {

    /**
     * The protectable sources of the hypervisor type in the tenant; null when it has none to tell.
     */
    public abstract List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException;

    /**
     * The returned string is written unchanged into policy DTOs and step log rows; null is passed
     * through.
     */
    public abstract String getBackupJobOptionsSummary(Job job);

    public abstract String getRecoveryJobOptionsSummary(Job job);

    public abstract ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException;

    public abstract String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException;
}
