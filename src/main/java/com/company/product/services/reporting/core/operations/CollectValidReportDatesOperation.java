/*
 * Computes the distinct calendar days, in the client's time zone, on which selected jobs have
 * executions within the requested range. Without a vid, jobs come from gr.getAll. With a vid, they
 * come from a single job, or from the jobs of a group together with the groups getByGroup returns
 * for it. The jobs are optionally narrowed to requested job types. Each execution date is then
 * moved to the start of its day, collected in a set to drop duplicates, and returned in ascending
 * order. Every failure is wrapped in ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CollectValidDatesRequest;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractInstant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CollectValidReportDatesOperation {

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobService jobService;

    @Autowired
    private GroupService groupService;

    @Autowired
    private GenericResolver gr;


    public List<DateTime> run(CollectValidDatesRequest request) throws ReportingServiceException {
        /**
         * Algorithm:
         *  - iterate over all jobs and get jobRun report dates
         *  - for each job run report date set start of day
         *  - in the end order all from first to last
         */
        try {
            List<Job> jobs;
            if( request.getVid() == null ){
                jobs = gr.getAll(Job.class);
            } else {
                Identifiable target = InventoryUtils.get(gr, request.getVid());
                if (target instanceof Job) {
                    jobs = CollectionUtils.arl((Job) target);
                } else if (target instanceof Group) {
                    List<Group> groups = groupService.getByGroup((Group) target, true);
                    // The target group is added to the list so its own jobs are included. This
                    // relies on getByGroup returning a modifiable list.
                    groups.add((Group) target);
                    jobs = jobService.getAllInGroupsSortedByName(groups);
                } else {
                    // A vid that resolves to anything other than a Job or a Group ends the call.
                    // The catch below wraps this failure as well.
                    throw new FeatureNotSupportedException("unknown target type");
                }
            }
            Set<DateTime> validDates = new HashSet<>();
            DateTimeZone requestZone = request.getClientZone();
            // An empty supportJobs set means no type filter. With supportJobs holding one type,
            // only jobs of that type remain.
            if( !request.getSupportJobs().isEmpty() ){
                jobs = jobs.stream().filter(job -> request.getSupportJobs().contains(job.getType())).collect(Collectors.toList());
            }
            for( Job job : jobs ){
                // Range bounds and execution states are handed on unchanged, so filtering by them
                // happens inside getExecutionDates.
                List<DateTime> dates = jobExecutionService.getExecutionDates(job, request.getStart(), request.getFinish(), request.getExecutionStates());
                for( DateTime dateTime : dates ) {
                    // The zone is converted before truncating. An execution at 23:30 UTC seen from
                    // a UTC+2 zone is 01:30 on the next day there, so it counts for that next day.
                    // Because all values share requestZone, two runs on the same local day become
                    // equal and the set keeps one.
                    dateTime = dateTime.withZone(requestZone).withTimeAtStartOfDay();
                    validDates.add(dateTime);
                }
            }
            List<DateTime> list = new ArrayList<>(validDates);
            // Sorts ascending, from the earliest day to the latest.
            list.sort(AbstractInstant::compareTo);
            return list;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }
}
