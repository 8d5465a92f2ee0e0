/*
 * Refreshes the inventory data of the vCloud entities a job targets, as one main-run step. run
 * delegates to doRefresh, which first gathers two sets of vids, each built by an
 * ExecuteAndReturnClosure passed to readAndReturn. The first set holds target LU vids from the
 * source objects including children, and the second holds non-empty target vApp vids from the job
 * objects. Each vid is then loaded as a VirtualDatacenter or Vapp and refreshed through its
 * service, with a stop check before every entity. Errors never fail the action: the outcome is
 * succeeded unless a stop was seen.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refresh related Virtual Data Centers and vApps.
 */
@Component(RefreshEntitiesInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshEntitiesInfo extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshEntitiesInfo";

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private VappService vappService;

    @Autowired
    private JobService jobService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return doRefresh(request.getContext());
    }

    private RunJobActionResponse doRefresh(JobRunContext jobRunContext) {
        try {
            // Both vid sets are collected before any refresh starts; an exception from either is
            // caught by the outer catch, and the action still succeeds with nothing refreshed.
            Collection<String> vdcVidList = collectVdcs(jobRunContext.getJob());
            Collection<String> vappVidList = collectVapps(jobRunContext.getJob());

            // Data centers are refreshed before vApps, and the stop check runs before each entity,
            // so a stop returns stopped without refreshing the remaining ones.
            for (String vdcVid : vdcVidList) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.get(gr, vdcVid);
                    // A null lookup result is skipped without logging.
                    if (vdc == null) {
                        continue;
                    }
                    virtualDatacenterService.refresh(vdc);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // Same pattern for vApps: stop check first, null results skipped, and errors for each
            // vApp logged without ending the loop.
            for (String vappVid : vappVidList) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    Vapp vapp = (Vapp) InventoryUtils.get(gr, vappVid);
                    if (vapp == null) {
                        continue;
                    }
                    vappService.refresh(vapp);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Reached after both loops or after a collection error; only a stop yields a different
        // response.
        return RunJobActionResponse.succeeded();
    }

    @SuppressWarnings("unchecked")
    private Collection<String> collectVdcs(final Job initialJob) throws Exception {
        return (Collection<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                // The set removes duplicates, so an entity shared by several objects is refreshed
                // once; the initial capacity of 5 is only a sizing hint.
                Set<String> usedVdcs = new HashSet<String>(5);
                List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);

                for (SourceObject so : sourceObjects) {
                    if (so.getTargetLuVid() != null) {
                        usedVdcs.add(so.getTargetLuVid());
                    }
                }

                return (T) usedVdcs;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Collection<String> collectVapps(final Job initialJob) throws Exception {
        return (Collection<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Set<String> usedVapps = new HashSet<String>(5);

                for (JobObject jo : job.getObjects()) {
                    if (jo.getTargetVappVid() != null && !jo.getTargetVappVid().isEmpty()) {
                        usedVapps.add(jo.getTargetVappVid());
                    }
                }

                return (T) usedVapps;
            }
        });
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

}
