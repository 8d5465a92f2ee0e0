/*
 * Turns each row of the job-and-group query into an ItemDto, reading the five columns by position
 * and filling in the category passed at construction.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryResultTransformer;
import com.company.product.services.job.management.core.model.Job;

public class GlobalSearchJobGroupResultTransformer extends GlobalSearchCategoryResultTransformer {

    public GlobalSearchJobGroupResultTransformer(ApiConstants.GLOBAL_SEARCH_CATEGORY category) {
        super(category);
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        return new ItemDto(
                convertToLongId(tuple[0]),
                (String) tuple[1],
                category,
                (String) tuple[2],
                convertToHvTypeString(tuple[3]),
                convertToSubTypeString((Integer) tuple[4]));
    }

    /**
     * A negative value, such as the -1 every group row carries, gives null; otherwise the value
     * indexes Job.TYPE.values(), e.g. 0 becomes the name of the first declared job type.
     */
    private String convertToSubTypeString(int subTypeInt) {
        String subType = null;
        if (subTypeInt >= 0) {
            subType = Job.TYPE.values()[subTypeInt].toString();
        }
        return subType;
    }
}
