/*
 * Creates, updates, checks, looks up and deletes network mapping entities through the
 * GenericResolver gr, and asks JobService which jobs depend on a mapping. save builds a new entity
 * or loads an existing one from a SaveNetworkMappingRequest inside gr.write and returns its id.
 * remove deletes without looking at dependents, while canRemove reports the jobs that block
 * removal. containsReferencesTo and removeAllByNetworkVid match network vids against the source,
 * target and test vid fields of mappings. Every public method wraps any Throwable, runtime errors
 * included, in NetworkMappingManagementException.
 */
package com.company.product.services.job.networkmapping.core;

import com.company.product.api.services.job.networkmapping.NetworkMappingManagementException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NetworkMappingService
{
    @Autowired
    private GenericResolver gr;
    @Autowired
    private JobService jobService;

    public Long save(SaveNetworkMappingRequest request)
            throws NetworkMappingManagementException
    {
        try {
            // A one-element array carries the id out of the lambda, because a lambda cannot assign
            // a local variable of the enclosing method.
            Long[] result = new Long[1];
            gr.write(() -> {
                // An id that fails ValidationUtils.isValidId, such as null, means a new entity;
                // otherwise the existing row is loaded by that id.
                boolean isNew = !ValidationUtils.isValidId(request.getId());
                NetworkMapping networkMapping = isNew ? new NetworkMapping()
                        : gr.<NetworkMapping>get(NetworkMapping.class, request.getId());
                DateTime now = DatetimeUtils.getCurrentDatetime();
                // Added is stamped only on creation, so an update keeps the original creation time
                // while Updated moves to now.
                if (isNew) {
                    networkMapping.setAdded(now);
                }
                // A null test type defaults to ISOLATED_NETWORK. The target type gets no default,
                // so a null target type makes the switch below throw NullPointerException, which
                // is wrapped like any other failure.
                NetworkMapping.NETWORK_TYPE testNetworkType = request.getTestNetworkType() != null
                        ? request.getTestNetworkType() : NetworkMapping.NETWORK_TYPE.ISOLATED_NETWORK;
                networkMapping
                        .setSourceNetworkVid(request.getSourceNetworkVid())
                        .setTargetNetworkType(request.getTargetNetworkType())
                        .setTestNetworkType(testNetworkType)
                        .setHvType(request.getHvType())
                        .setUpdated(now);
                // The target vid is kept only for NETWORK and cleared for other types. Changing a
                // mapping from NETWORK to another type therefore drops the old vid, and
                // containsReferencesTo no longer reports it.
                switch (request.getTargetNetworkType()) {
                    case NETWORK:
                        networkMapping.setTargetNetworkVid(request.getTargetNetworkVid());
                        break;
                    default:
                        networkMapping.setTargetNetworkVid(null);
                        break;
                }
                // The same rule applies on the test side, using the defaulted type: a request with
                // no test type stores ISOLATED_NETWORK and a null test vid, even if a test vid was
                // sent.
                switch (testNetworkType) {
                    case NETWORK:
                        networkMapping.setTestNetworkVid(request.getTestNetworkVid());
                        break;
                    default:
                        networkMapping.setTestNetworkVid(null);
                        break;
                }
                gr.save(networkMapping);
                // Read after gr.save rather than earlier, because a new NetworkMapping starts with
                // a null id.
                result[0] = networkMapping.getId();
            });
            return result[0];
        } catch (Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }

    public OperationCheckResponse canRemove(NetworkMapping networkMapping)
            throws NetworkMappingManagementException
    {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(
                    GetDependentJobsRequest.create(networkMapping, Job.FILTER_TYPE.SOURCES));
            // Removal is allowed only when the lookup, filtered to jobs that use the mapping as a
            // source, finds no blocking jobs; that same blocking list is returned in the response.
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }

    public void remove(NetworkMapping networkMapping)
            throws NetworkMappingManagementException
    {
        try {
            // Deletes unconditionally; dependent jobs are not checked here but in canRemove.
            gr.remove(networkMapping);
        } catch (Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }

    public boolean containsReferencesTo(String networkVid)
            throws NetworkMappingManagementException
    {
        try {
            // One query covers the three vid fields under a disjunction restriction, so a vid used
            // only as the test network of one mapping still yields true.
            List<NetworkMapping> items = gr.getMultipleByAttribute(NetworkMapping.class, Restriction.useDisjunction(),
                    NetworkMapping.FIELD_SOURCE_NETWORK_VID, networkVid,
                    NetworkMapping.FIELD_TARGET_NETWORK_VID, networkVid,
                    NetworkMapping.FIELD_TEST_NETWORK_VID, networkVid
            );
            return !items.isEmpty();
        } catch (Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<NetworkMapping> collectNetworkMappingsFromJobs(Long[] jobIds)
            throws NetworkMappingManagementException
    {
        try {
            // Keyed by mapping id so that a mapping named by several jobs appears once; for
            // example, jobs 1 and 2 both listing vid A give a one-element result. The returned
            // list follows HashMap order, not job order.
            Map<Long, NetworkMapping> networkMappingMap = new HashMap<>();
            List<Job> jobs = gr.get(Job.class, jobIds);
            for (Job job : jobs) {
                // Jobs whose mapping mode is NEVER contribute nothing, even if they still hold a
                // vid list.
                if (JobOptions.NETWORK_MAPPING_MODE.NEVER.equals(job.getJobOptions().getNetworkMappingMode())) {
                    continue;
                }
                List<String> networkMappingVidList = job.getJobOptions().getNetworkMappingVidList();
                if (networkMappingVidList != null && !networkMappingVidList.isEmpty()) {
                    for (String networkMappingVid : networkMappingVidList) {
                        // A vid for which InventoryUtils.get returns null is skipped instead of
                        // failing the whole collection.
                        NetworkMapping networkMapping = InventoryUtils.get(gr, networkMappingVid);
                        if (networkMapping != null && !networkMappingMap.containsKey(networkMapping.getId())) {
                            networkMappingMap.put(networkMapping.getId(), networkMapping);
                        }
                    }
                }
            }
            return new ArrayList<>(networkMappingMap.values());
        } catch (Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }

    public void removeAllByNetworkVid(List<String> networkVidList)
            throws NetworkMappingManagementException
    {
        try {
            // Deletes, in one call to gr, every mapping whose source, target or test vid appears
            // in networkVidList.
            gr.removeByAttribute(NetworkMapping.class, Restriction.useDisjunction(),
                    NetworkMapping.FIELD_SOURCE_NETWORK_VID, networkVidList,
                    NetworkMapping.FIELD_TARGET_NETWORK_VID, networkVidList,
                    NetworkMapping.FIELD_TEST_NETWORK_VID, networkVidList
            );
        } catch (Throwable t) {
            throw new NetworkMappingManagementException(t);
        }
    }
}
