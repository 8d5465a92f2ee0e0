/*
 * Refreshes the VM folders that a job's objects target, in the main run only. postRun returns
 * skipped and has weight 0. doRefresh collects the distinct target folder vids in a read closure
 * on the reattached job, loads each folder, and asks FolderService to refresh it. Folders not
 * found are skipped, single failures are reported, and a stop request returns stopped between
 * folders.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshVmFolderInfo.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RefreshVmFolderInfo extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "RefreshVmFolderInfo";
    @Autowired
    private FolderService folderService;

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
    	return doRefresh(request.getContext());
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // Folders are refreshed only before the job, so the post-run pass does nothing.
        return RunJobActionResponse.skipped();
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }
    
    /**
     * Returns succeeded even when folder refreshes or the collection step fail, since those are
     * only reported. It returns stopped only when the stop flag is seen before a folder is
     * handled.
     */
    private RunJobActionResponse doRefresh(final JobRunContext jobRunContext) {
        try {
            Collection<String> folderVidList = collectUsedVmFolders(jobRunContext.getJob());
            for (String folderVid : folderVidList) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    Folder folder = InventoryUtils.get(gr, folderVid);
                    if (folder == null) {
                        continue;
                    }
                    folderService.refreshVmFolder(folder);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * A set keeps a folder targeted by several job objects to a single refresh; objects without a
     * target folder vid are ignored.
     */
    private Collection<String> collectUsedVmFolders(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Set<String> usedVmFolders = new HashSet<>(5);
                for (JobObject jo : job.getObjects()) {
                	if (jo.getTargetVmFolderVid() != null) {
                		usedVmFolders.add(jo.getTargetVmFolderVid());
                	}
                }
                return (T) usedVmFolders;
            }
        });
    }
}
