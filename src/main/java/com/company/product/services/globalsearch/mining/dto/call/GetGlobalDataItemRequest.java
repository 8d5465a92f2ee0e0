/*
 * Holds the inputs of a global data search: the categories to search, the free-text term, a UI
 * filter and the job types to include. Setters return this, so a request can be built by chaining.
 */
package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

public class GetGlobalDataItemRequest {
    /**
     * Package-private, unlike the other fields, so classes in the same package can read or write
     * it directly.
     */
    List<GlobalSearchConstants.CATEGORY> categories;
    private String searchText;
    private DataFilter filter;
    /**
     * The job-group integration reads this list and binds the ordinals of its types to the
     * :jobTypes parameter.
     */
    protected List<Job.TYPE> jobTypes;

    public List<GlobalSearchConstants.CATEGORY> getCategories() {
        return categories;
    }

    public String getSearchText() {
        return searchText;
    }

    public DataFilter getFilter() {
        return filter;
    }

    public List<Job.TYPE> getJobTypes() {
        return jobTypes;
    }

    public GetGlobalDataItemRequest setCategories(List<GlobalSearchConstants.CATEGORY> categories) {
        this.categories = categories;
        return this;
    }

    public GetGlobalDataItemRequest setSearchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    public GetGlobalDataItemRequest setFilter(DataFilter filter) {
        this.filter = filter;
        return this;
    }

    public GetGlobalDataItemRequest setJobTypes(List<Job.TYPE> jobTypes) {
        this.jobTypes = jobTypes;
        return this;
    }
}
