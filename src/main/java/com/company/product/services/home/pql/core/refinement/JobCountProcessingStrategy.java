/*
 * Refines buttons by the total number of jobs on the server. collect counts jobs once per context
 * map under the jobcount key, summing across tenants when multitenancy mode is on. match checks
 * each button's job-count expression against that number. validate accepts everything. match needs
 * collect to have filled the key first, since it unboxes the stored value.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobCountProcessingStrategy implements ProcessingStrategy {

    @Autowired
    private JobService jobService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    private static final String JOB_COUNT = "jobcount";

    @Override
    public Pair<Boolean, String> validate(Object obj) {
        return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        // Only computes when the key is absent, so a second collect on the same map keeps the
        // first count.
        if (!context.containsKey(JOB_COUNT)) {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {

                int jobCount = 0;
                Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();

                // Adds up the totals of the enabled local tenants and skips any the static check
                // reports as not enabled. For example, tenants with 4 and 2 jobs plus one disabled
                // tenant give 6.
                for (String tid : enabledTenants.keySet()) {
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        continue;
                    }

                    // Each tenant's total comes from getJobTotal called inside execute, which is
                    // run through runAs with that tenant id; the result is cast back to Integer.
                    RunAsClosure runAsClosure = new RunAsClosure() {

                        @Override
                        public <T> T execute() throws Exception {
                            Integer jobCount = jobService.getJobTotal();
                            return (T) jobCount;
                        }
                    };

                    Integer count = (Integer) runAsClosure.runAs(tid);
                    jobCount += count;
                }

                context.put(JOB_COUNT, jobCount);
            } else {
                int jobCount = jobService.getJobTotal();
                context.put(JOB_COUNT, jobCount);
            }
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        // Throws NullPointerException if collect has not stored a count in this map, because the
        // value is unboxed.
        int jobCount = (int) context.get(JOB_COUNT);

        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // checkValue compares the button's job-count expression with the collected total; on
            // failure the reason quotes that expression.
            Boolean result = AbstractPqlExpression.checkValue(button.getJobCount(), jobCount);
            String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.job.count.not.match", button.getJobCount());
            return new ImmutablePair<Boolean, String>(result, reason);
        } else {
            return new ImmutablePair<Boolean, String>(Boolean.TRUE, "");
        }

    }
}
