/*
 * Connects the job-and-group category to global search. search delegates name lookups to
 * GlobalSearchJobGroupService, and getDetail resolves a vid to either a job or a group and returns
 * its summary as a detail response. Both methods are guarded by Spring Security pre-authorization
 * through the JobSecurityCheckService bean. Both convert any failure inside their bodies into
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.jobgroup.GroupDetailResponse;
import com.company.product.api.services.globalsearch.dto.jobgroup.job.JobDetailResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchJobGroupIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchJobGroupService globalSearchJobGroupService;
    @Autowired
    private JobSummaryService jobSummaryService;

    /**
     * The canViewAnyJob check runs before the method body, so an access denial is raised by Spring
     * Security and is not wrapped by the catch below.
     */
    @Override
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchJobGroupService.searchByName(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    public <T extends AbstractDetailResponse> T getDetail(String vid, @NN Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // fromVid splits the vid into a type string and a numeric id; the type string is
            // converted to ApiConstants.TYPE, which selects the branch below.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.TYPE type = DtoHelperService.convertTo(ApiConstants.TYPE.class, pair.getOne());
            // The offset is read as milliseconds, e.g. 3600000 gives a fixed +01:00 zone; Joda
            // rejects offsets beyond ±23:59:59.999 and a null value fails on unboxing, and both
            // end as GlobalSearchServiceException.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            GroupDetailResponse response;
            switch (type) {
                case JOB:
                    Job job = gr.get(Job.class, pair.getTwo());
                    List<JobInfoDto> jobInfoList = jobSummaryService.getJobInfo(job, clientZone, null, null);
                    // Only the first JobInfoDto of the list goes into the detail response.
                    JobInfoDto jobInfoDto = jobInfoList.get(0);
                    return (T)new JobDetailResponse().setJobInfo(jobInfoDto);
                case GROUP:
                    Group group = gr.get(Group.class, pair.getTwo());
                    GroupInfoDto groupInfo = jobSummaryService.getGroupInfo(group, clientZone, false, null, null);
                    response = new GroupDetailResponse().setGroupInfo(groupInfo);
                    break;
                // Any type other than JOB or GROUP raises FeatureNotSupportedException, which the
                // catch wraps like every other failure.
                default:
                    throw new FeatureNotSupportedException();
            }
            // The cast is unchecked: the caller's choice of T is not verified here, so a mismatch
            // surfaces as ClassCastException where the result is assigned.
            return (T) response;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
