package com.company.product.api.services.aptare;

import com.company.product.api.services.aptare.dto.AptareListDto;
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

    AptareListDto<JobExecutionStepLogDto> getBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException;

    AptareListDto<JobExecutionStepLogDto> getDailyBackupVirtualMachines(Long lastSessionTime) throws DataCollectorException;

    AptareListDto<ProtectionSourceDto> getProtectionSources() throws DataCollectorException;

    <T> T execute() throws Exception;

    AptareListDto<StorageResourceDto> getStorageResources() throws DataCollectorException;

    <T> T execute() throws Exception;

    AptareListDto<PolicyScheduleDto> getPolicySchedules() throws DataCollectorException;

    <T> T execute() throws Exception;

    AptareListDto<PolicyTemplateDto> getPolicyTemplates() throws DataCollectorException;

    <T> T execute() throws Exception;

    AptareListDto<ProtectedObjectDto> getProtectedObjects() throws DataCollectorException;

    <T> T execute() throws Exception;

    AptareListDto<ProtectionPolicyDto> getProtectionPolicies() throws DataCollectorException;

    <T> T execute() throws Exception;

    AptareListDto<SessionDto> getSessions(Long lastSessionTime) throws DataCollectorException;

    <T> T execute() throws Exception;

    <T> T execute() throws Exception;
}
