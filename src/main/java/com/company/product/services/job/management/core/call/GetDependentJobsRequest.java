/*
 * Describes the items whose dependent jobs are looked up, plus a filter, an optional job to
 * exclude, an optional job type and a flag for excluding schedule info. Each static factory sets
 * the filter and then the items. Every item setter (setVidList, setItem, setItemList) replaces
 * vidList outright, so the last one called wins; setItem after setVidList discards the earlier
 * list. Setters return this for chaining.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GetDependentJobsRequest {
    /**
     * Defaults to ALL, so requests built without a factory still filter; the factories overwrite
     * this with whatever they are passed, including null.
     */
    private Job.FILTER_TYPE filter = Job.FILTER_TYPE.ALL;
    private Job excludeJob;
    /**
     * False by default, so schedule info is not excluded unless requested.
     */
    private boolean excludeScheduleInfo = false;
    private Collection<String> vidList;
    /**
     * Null unless set, so readers must treat null as no job-type restriction being supplied.
     */
    private Job.TYPE filterJobType;

    /**
     * Converts the item to its vid through setItem, so vidList ends up holding exactly one entry.
     */
    public static GetDependentJobsRequest create(Identifiable item, Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest().setFilter(filter).setItem(item);
    }

    public static GetDependentJobsRequest create(String vid, Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest().setFilter(filter).setItem(vid);
    }

    public static GetDependentJobsRequest create(Collection<String> vidList, Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest().setFilter(filter).setVidList(vidList);
    }

    public static GetDependentJobsRequest create(String[] vidList, Job.FILTER_TYPE filter) {
        return new GetDependentJobsRequest().setFilter(filter).setVidList(vidList);
    }

    public boolean isExcludeScheduleInfo() {
        return excludeScheduleInfo;
    }

    public GetDependentJobsRequest setExcludeScheduleInfo(boolean excludeScheduleInfo) {
        this.excludeScheduleInfo = excludeScheduleInfo;
        return this;
    }

    public Job.FILTER_TYPE getFilter() {
        return filter;
    }

    public GetDependentJobsRequest setFilter(Job.FILTER_TYPE filter) {
        this.filter = filter;
        return this;
    }

    public GetDependentJobsRequest setExcludeJob(Job excludeJob) {
        this.excludeJob = excludeJob;
        return this;
    }

    public GetDependentJobsRequest setVidList(Collection<String> vidList) {
        this.vidList = vidList;
        return this;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so later writes to the array
     * show through, and adding to or removing from vidList throws UnsupportedOperationException.
     */
    public GetDependentJobsRequest setVidList(String[] vidList) {
        this.vidList = Arrays.asList(vidList);
        return this;
    }

    public GetDependentJobsRequest setItem(Identifiable item) {
        // Turns the single item into its vid and wraps it in a one-element array before building
        // the list.
        this.vidList = CollectionUtils.arl(new String[]{InventoryTypeService.toVid(item)});
        return this;
    }

    public GetDependentJobsRequest setItem(String vid) {
        this.vidList = CollectionUtils.arl(new String[]{vid});
        return this;
    }

    /**
     * Converts the whole item list to vids in one call, replacing any earlier vidList.
     */
    public GetDependentJobsRequest setItemList(List<? extends Identifiable> items) {
        this.vidList = InventoryTypeService.toVid(items);
        return this;
    }

    public Job getExcludeJob() {
        return excludeJob;
    }

    public Collection<String> getVidList() {
        return vidList;
    }

    public Job.TYPE getFilterJobType() {
        return filterJobType;
    }

    public GetDependentJobsRequest setFilterJobType(Job.TYPE filterJobType) {
        this.filterJobType = filterJobType;
        return this;
    }
}
