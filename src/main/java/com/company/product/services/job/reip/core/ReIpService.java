/*
 * Creates, updates, checks, deletes and gathers re-IP rule entities, and wraps every failure in
 * ReIpServiceException so callers handle one checked type. Saving copies all request fields onto a
 * new or loaded rule inside a gr.write callback and passes the generated id back out. Removal has
 * two steps: canRemove asks JobService which jobs still depend on the rule, while remove deletes
 * without any check of its own. Collection walks each job's options and resolves rule references
 * through the inventory, removing duplicates by id.
 */
package com.company.product.services.job.reip.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.reip.core.call.SaveReIpRuleRequest;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReIpService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    /**
     * Inserts when the request id is not valid per ValidationUtils, otherwise loads and overwrites
     * the stored rule with that id; returns the rule's id once gr.save has run.
     */
    public Long save(final SaveReIpRuleRequest request) throws ReIpServiceException {
        try {
            // A one-slot array carries the id out of the lambda, because a lambda may only capture
            // effectively final locals.
            final Long[] result = new Long[1];
            gr.write(() -> {
                final boolean isNew = !ValidationUtils.isValidId(request.getId());
                ReIpRule rule = isNew ? new ReIpRule()
                        : gr.get(ReIpRule.class, request.getId());
                // Every field is copied as is, so a null in the request replaces the stored value
                // with null.
                rule.setSourceIp(request.getSourceIp()).setSourceSubnetMask(request.getSourceSubnetMask())
                        .setTargetIp(request.getTargetIp()).setTargetSubnetMask(request.getTargetSubnetMask())
                        .setDefaultGateway(request.getDefaultGateway()).setPrimaryDns(request.getPrimaryDns())
                        .setSecondaryDns(request.getSecondaryDns()).setDnsSuffix(request.getDnsSuffix());

                // One timestamp serves both fields, so a new rule has added equal to updated, and
                // edits refresh only updated.
                DateTime now = DatetimeUtils.getCurrentDatetime();
                if (isNew) {
                    rule.setAdded(now);
                }
                rule.setUpdated(now);
                gr.save(rule);
                result[0] = rule.getId();
            });
            return result[0];
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }

    /**
     * Asks JobService, with the SOURCES filter, for jobs that depend on this rule.
     */
    public OperationCheckResponse canRemove(ReIpRule rule) throws ReIpServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(rule, Job.FILTER_TYPE.SOURCES)
            );
            // The blocking jobs list is passed through as is, and the last argument is true only
            // when that list is empty.
            return new OperationCheckResponse(response.getBlockingJobs() , null, response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }

    public void remove(ReIpRule rule) throws ReIpServiceException {
        try {
            gr.remove(rule);
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }

    /**
     * Runs in a read-only transaction, and noRollbackFor on Throwable keeps a failure from marking
     * it for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<ReIpRule> collectReipRulesFromJobs(Long[] jobIds) throws ReIpServiceException {
        try {
            // Keyed by rule id, so a rule referenced by several jobs, or twice by one job, appears
            // once; the first instance found is kept.
            Map<Long, ReIpRule> reipRuleMap = new HashMap<>();
            List<Job> jobs = gr.get(Job.class, jobIds);

            for (Job job : jobs) {
                // Jobs whose re-IP mode is NEVER contribute nothing, even if their options still
                // list rule references.
                if (JobOptions.RE_IP_MODE.NEVER.equals(job.getJobOptions().getReIpMode())) {
                    continue;
                }
                List<String> reipRuleVidList = job.getJobOptions().getReIpRuleVidList();
                if (reipRuleVidList == null || reipRuleVidList.isEmpty()) {
                    continue;
                }
                for (String reipRuleVid : reipRuleVidList) {
                    // References that InventoryUtils cannot resolve to a rule are skipped.
                    ReIpRule reipRule = InventoryUtils.get(gr, reipRuleVid);
                    if (reipRule == null) {
                        continue;
                    }
                    if (!reipRuleMap.containsKey(reipRule.getId())) {
                        reipRuleMap.put(reipRule.getId(), reipRule);
                    }
                }
            }

            // Order follows HashMap iteration, not job order; example: job A references rules 1
            // and 2, job B rules 2 and 3, and the result holds rules 1, 2 and 3 once each.
            return reipRuleMap.values()
                    .stream()
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }
}
