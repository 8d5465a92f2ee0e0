/*
 * Remote interface for re-IP rules: a paged list of short rows, a full read, a save, a removal
 * pre-check and a removal, plus collecting the rules the given jobs use. Every method throws the
 * checked ReIpManagementException.
 */
package com.company.product.api.services.job.reip;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.job.reip.dto.ReIpRuleDto;
import com.company.product.api.services.job.reip.dto.ReIpRuleShortDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remote API of ReIpFacade: the re-IP rules applied to recovered and replicated VMs.
 */
public interface ReIpManagement {

    ListResponse<ReIpRuleShortDto> list(ListRequest request) throws ReIpManagementException;

    ReIpRuleDto get(Long id) throws ReIpManagementException;

    Long save(ReIpRuleDto ruleDto) throws ReIpManagementException;

    /**
     * Returns an OperationCheckResponseDto, so a caller can check a rule before calling remove.
     */
    OperationCheckResponseDto canRemove(Long id) throws ReIpManagementException;

    void remove(Long id) throws ReIpManagementException;

    /**
     * Returns short rows, not full rules, for the jobs given by id.
     */
    List<ReIpRuleShortDto> collectReipRulesFromJobs(Long[] jobIds) throws ReIpManagementException;
}
