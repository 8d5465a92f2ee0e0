/*
 * Restricts the job-and-group name search to the job types returned by
 * JobService.collectCanViewJobTypes, then hands the name, those types and the limit to
 * GlobalSearchJobGroupDao.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchJobGroupService {

    @Autowired
    private GlobalSearchJobGroupDao globalSearchBackupDao;
    @Autowired
    private JobService jobService;

    public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
        try {
            List<Job.TYPE> jts = jobService.collectCanViewJobTypes();
            // A GlobalSearchServiceException thrown by the DAO is caught here too and wrapped a
            // second time.
            return globalSearchBackupDao.searchByName(name, jts, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
