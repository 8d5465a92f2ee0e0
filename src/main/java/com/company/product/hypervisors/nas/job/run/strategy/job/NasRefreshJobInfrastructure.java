/*
 * Main-run action that refreshes the discovery data of the NAS file shares a job uses. Unless
 * jobService says to skip the refresh, it collects the job's file shares, one per distinct source
 * vid, inside a closure passed to gr.readAndReturn. It then asks HypervisorDiscoveryService to
 * refresh them, with a stop listener that follows the run context. Errors from the refresh itself
 * are only logged. The result then depends only on whether the run was stopped. Any other error
 * fails the action with retry disabled.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(NasRefreshJobInfrastructure.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class NasRefreshJobInfrastructure extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "NasRefreshJobInfrastructure";
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {

        try {
            // When the skip check holds, the action returns before reading the job or calling
            // discovery.
            if (jobService.shouldSkipInfrastructureRefresh()) {
                return RunJobActionResponse.skipped();
            }

            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            Collection<SourceItem> fsList = collectFileShares(job);

            // The listener reads jobRunContext.isStopped on every query, so a stop requested
            // during the refresh becomes visible to it.
            StopListener stopListener = createStopListener(jobRunContext);

            // A refresh failure is logged and swallowed, so the action still ends as succeeded or
            // stopped.
            try {
                hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(fsList, stopListener));
            } catch (Exception e) {
                alerter.error(e);
            }

            // The stop state is read after the refresh. A stop during discovery yields stopped
            // even if the refresh completed.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures outside the refresh, such as collecting file shares, are marked as not
            // retryable.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    private Collection<SourceItem> collectFileShares(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The job objects are read from the instance gr.reattach returns inside the
                // closure, not from the job passed in.
                Job job = gr.reattach(initialJob);
                // Keyed by source vid to avoid looking up the same share twice. For example,
                // objects with vids A, A, B cause two lookups and at most two shares. If A
                // resolves to null it is never stored, so the second A object is looked up again.
                Map<String, NasFileShare> mbMap = new HashMap<>();
                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();

                    if (mbMap.containsKey(sourceVid)) {
                        continue;
                    }

                    NasFileShare fs = resolveFileShare(sourceVid);
                    if (fs != null) {
                        mbMap.put(sourceVid, fs);
                    }
                }
                // The unchecked cast returns the map's values view, which callers receive as
                // Collection<SourceItem>.
                return (T) mbMap.values();
            }
        });
    }

    private NasFileShare resolveFileShare(String fsId) {
        NasFileShare fs = null;
        // Ids that fail isValidVid are never looked up and yield null, which the loop above drops.
        if (ValidationUtils.isValidVid(fsId)) {
            fs = InventoryUtils.get(gr, fsId);
        }
        return fs;
    }

    private StopListener createStopListener(final JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
