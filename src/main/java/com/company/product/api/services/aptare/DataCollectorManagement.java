/*
 * Declares the queries an outside data collector uses: backup runs, sources, repositories,
 * schedules, templates, protected objects, policies, sessions and the server's own identity. List
 * results come wrapped in AptareListDto, which adds a total and, for session lists, a
 * lastSessionTime. Every call throws only DataCollectorException.
 */
package com.company.product.api.services.aptare;

import com.company.product.api.services.aptare.dto.AptareListDto;
import com.company.product.api.services.aptare.dto.DataProtectionServerDto;
import com.company.product.api.services.aptare.dto.JobExecutionStepLogDto;
import com.company.product.api.services.aptare.dto.PolicyScheduleDto;
import com.company.product.api.services.aptare.dto.PolicyTemplateDto;
import com.company.product.api.services.aptare.dto.ProtectedObjectDto;
import com.company.product.api.services.aptare.dto.ProtectionPolicyDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.aptare.dto.SessionDto;
import com.company.product.api.services.aptare.dto.StorageResourceDto;

/**
 * Remote API of DataCollectorFacade (protection data for outside data collectors); the facade implements it.
 */
public interface DataCollectorManagement {

    /**
     * The Long lastSessionTime taken here, and by getDailyBackupVirtualMachines and getSessions,
     * matches the lastSessionTime field of AptareListDto, so a collector can feed the value from
     * one reply into its next request.
     */
    AptareListDto<JobExecutionStepLogDto> getBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException;

    AptareListDto<JobExecutionStepLogDto> getDailyBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException;

    AptareListDto<ProtectionSourceDto> getProtectionSources() throws DataCollectorException;

    AptareListDto<StorageResourceDto> getStorageResources() throws DataCollectorException;

    AptareListDto<PolicyScheduleDto> getPolicySchedules() throws DataCollectorException;

    AptareListDto<PolicyTemplateDto> getPolicyTemplates() throws DataCollectorException;

    AptareListDto<ProtectedObjectDto> getProtectedObjects() throws DataCollectorException;

    AptareListDto<ProtectionPolicyDto> getProtectionPolicies() throws DataCollectorException;

    AptareListDto<SessionDto> getSessions(Long lastSessionTime) throws DataCollectorException;

    /**
     * This is the only call that returns a single object rather than a list wrapper.
     */
    DataProtectionServerDto getDataProtectionServer() throws DataCollectorException;
}
