/*
 * Answers which jobs use any of a list of vids. run passes find to gr.readAndReturn and wraps
 * every failure in JobServiceException. find walks every job, skips the excluded one and jobs of
 * another type, and gets the job's vid set from collectReferences. It then records which requested
 * vids occur in that set and which jobs hold at least one. The helpers add, addItems and
 * addDiscoveryItem put vids into that set, turning inventory items into vids and skipping nulls.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Finds the jobs that use any of the given items, so that the items are not removed or changed
 * under them. Sources are the job's objects, containers, restore points, the discovery items the
 * sources belong to, the network mappings and re-IP rules of its options and the items that trigger
 * its schedules; targets are every target of its objects and containers. The ALL filter adds
 * transporters, transporter pool and credentials.
 */
@Component
public class GetDependentJobsOperation extends AbstractJobManagementOperation {

    /**
     * Runtime errors and Errors are caught too, so callers see only JobServiceException.
     */
    public GetDependentJobsResponse run(GetDependentJobsRequest request) throws JobServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The cast is unchecked; the caller of readAndReturn receives the response as
                    // whatever type it asks for.
                    return (T) find(request);
                }
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private GetDependentJobsResponse find(GetDependentJobsRequest request) {
        final Collection<String> vidList = request.getVidList();
        // A null or empty list returns at once, without loading any job.
        if (vidList == null || vidList.isEmpty()) {
            return GetDependentJobsResponse.empty();
        }
        final Job excludeJob = request.getExcludeJob();
        // Each blocking vid is kept once, in the order first found. For vidList [a, b], where job
        // 1 refers to b and job 2 to a and b, the result is [b, a].
        final Set<String> blockingVids = new LinkedHashSet<>();
        final List<Job> blockingJobs = new ArrayList<>();
        for (Job job : gr.getAll(Job.class)) {
            // Jobs are compared by id, so another loaded instance of the excluded job is skipped
            // as well.
            if (excludeJob != null && job.getId().equals(excludeJob.getId())) {
                continue;
            }
            if (request.getFilterJobType() != null && request.getFilterJobType() != job.getType()) {
                continue;
            }
            // Schedule trigger items count unless the request asks to exclude schedule info.
            final Set<String> references = collectReferences(job, request.getFilter(), !request.isExcludeScheduleInfo());
            boolean blocking = false;
            // The loop does not stop at the first match, so every requested vid the job uses is
            // recorded.
            for (String vid : vidList) {
                if (references.contains(vid)) {
                    blockingVids.add(vid);
                    blocking = true;
                }
            }
            if (blocking) {
                // A job is added at most once, however many of the vids it uses.
                blockingJobs.add(job);
            }
        }
        return new GetDependentJobsResponse(new ArrayList<>(blockingVids), blockingJobs);
    }

    /**
     * Every vid the job refers to under the filter. Nulls are left out.
     */
    Set<String> collectReferences(Job job, Job.FILTER_TYPE filter, boolean includeSchedules) {
        final Set<String> references = new HashSet<>();
        // SOURCES turns targets off and TARGETS turns sources off. ALL or a null filter keeps
        // both, but only ALL also reaches the credential and transporter block below.
        final boolean sources = filter != Job.FILTER_TYPE.TARGETS;
        final boolean targets = filter != Job.FILTER_TYPE.SOURCES;
        // Child source objects are included, so their vids also make the job blocking.
        final List<? extends SourceObject> objects = jobService.getSourceObjectsIncludeChildren(job);
        // Null containers are treated as none.
        final List<JobContainer> containers = job.getContainers() != null ? job.getContainers() : new ArrayList<>();

        if (sources) {
            for (SourceObject so : objects) {
                // The savepoint vid counts as a source, so a restore point in use blocks.
                add(references, so.getSourceVid(), so.getSavepointVid());
                addDiscoveryItem(references, so.getSourceVid());
            }
            for (JobContainer container : containers) {
                add(references, container.getSourceVid());
                addDiscoveryItem(references, container.getSourceVid());
            }
            final JobOptions options = job.getJobOptions();
            if (options != null && options.getNetworkMappingVidList() != null) {
                // These lists are added whole; any null in them is dropped by the remove at the
                // end.
                references.addAll(options.getNetworkMappingVidList());
            }
            if (options != null && options.getReIpRuleVidList() != null) {
                references.addAll(options.getReIpRuleVidList());
            }
            if (includeSchedules && job.getJobSchedules() != null) {
                for (JobScheduleProperties schedule : job.getJobSchedules()) {
                    // Only time-independent schedules have a trigger item; a null one is skipped
                    // by add.
                    add(references, schedule.getTriggerItem());
                }
            }
        }
        if (targets) {
            for (SourceObject so : objects) {
                add(references, so.getTargetVid(), so.getTargetStorageVid(), so.getTargetStorageCurrentVid(), so.getTargetLuVid(),
                        so.getTargetLuCurrentVid(), so.getTargetVmFolderVid(), so.getTargetVmFolderCurrentVid(), so.getTargetVpcVid());
                if (so.getComponentMappings() != null) {
                    for (ComponentMapping mapping : so.getComponentMappings()) {
                        add(references, mapping.getTargetVid(), mapping.getTargetCurrentVid());
                    }
                }
            }
            for (JobContainer container : containers) {
                add(references, container.getTargetStorageVid(), container.getTargetVmFolderVid(), container.getTargetLuVid(),
                        container.getTargetVpcVid(), container.getTargetSubnetVid());
                if (container.getTargetVid() != null) {
                    // A container can hold several targets, so its whole collection is added.
                    references.addAll(container.getTargetVid());
                }
            }
            final JobOptions options = job.getJobOptions();
            if (options != null) {
                add(references, options.getVmVerificationTargetVid(), options.getVmVerificationStorageVid());
            }
        }
        if (filter == Job.FILTER_TYPE.ALL) {
            for (SourceObject so : objects) {
                add(references, so.getCredentialVid(), so.getReipCredentialVid(), so.getExchangeLogTruncationCredentialVid(),
                        so.getSqlLogTruncationCredentialVid(), so.getFileIndexingCredentialVid());
            }
            final JobOptions options = job.getJobOptions();
            if (options != null) {
                addItems(references, options.getSourceTransporterHost(), options.getTargetTransporterHost(),
                        options.getProxyTransporterHost(), options.getSourceReplacementTransporterHost(),
                        options.getTargetReplacementTransporterHost(), options.getTransporterPool());
            }
        }
        // Lists added whole can bring in one null, because a HashSet holds at most one, so a
        // single remove clears it.
        references.remove(null);
        return references;
    }

    /**
     * A source that belongs to a discovery item, such as a VM of a host, makes the job depend on
     * that discovery item too.
     */
    private void addDiscoveryItem(Set<String> references, String sourceVid) {
        if (sourceVid == null) {
            return;
        }
        // One inventory lookup runs for every object and container source of every job scanned.
        final Object item = InventoryUtils.get(gr, sourceVid);
        if (item instanceof DiscoveryItemAware && ((DiscoveryItemAware) item).getDiscoveryItem() != null) {
            // The item is added only when the looked-up source knows its discovery item; an
            // unknown vid or another type adds nothing.
            references.add(InventoryTypeService.toVid(((DiscoveryItemAware) item).getDiscoveryItem()));
        }
    }

    private static void add(Set<String> references, String... vids) {
        for (String vid : vids) {
            if (vid != null) {
                references.add(vid);
            }
        }
    }

    /**
     * Unlike add, this takes inventory items and turns each one into its vid.
     */
    private static void addItems(Set<String> references, Identifiable... items) {
        for (Identifiable item : items) {
            if (item != null) {
                references.add(InventoryTypeService.toVid(item));
            }
        }
    }
}
