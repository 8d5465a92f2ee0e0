/*
 * Carries one page of restorable items from a list or search call, with paging numbers, olr flags
 * and a LIST_RESULT status. The first constructor takes the status from the caller and fixes
 * hasMore and isSearch to false; the second takes those flags and fixes the status to OK.
 * Instances are the value type of the session context's listResultCache.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;

public class FlrSessionListResult extends Result {
    private RestorableItem objects[];

    private boolean hasMore;

    private boolean isSearch;

    private String path;

    private boolean olrSupport;

    private boolean olrResult;

    private FlrConstants.LIST_RESULT result;

    /**
     * start, count and total are boxed and stored as given, so each may be null.
     */
    private Integer start;

    private Integer count;

    private Integer total;

    /**
     * The only field set after construction, through its setter; null until then.
     */
    private VirtualMountContextSearcher virtualMountContextSearcher;

    /**
     * Takes the status from the caller; hasMore and isSearch are always false for results built
     * here.
     */
    public FlrSessionListResult(RestorableItem objects[], String path, boolean olrSupport, boolean olrResult, FlrConstants.LIST_RESULT result,
                                Integer start, Integer count, Integer total) {
        this.objects = objects;
        this.olrSupport = olrSupport;
        this.olrResult = olrResult;
        this.start = start;
        this.count = count;
        this.total = total;

        this.hasMore = false;
        this.isSearch = false;
        this.path = path;
        this.result = result;
    }

    /**
     * Takes hasMore and isSearch from the caller and always sets the status to OK.
     */
    public FlrSessionListResult(RestorableItem objects[], String path, boolean hasMore, boolean isSearch, boolean olrSupport, boolean olrResult,
                                Integer start, Integer count, Integer total) {
        this.objects = objects;
        this.olrSupport = olrSupport;
        this.hasMore = hasMore;
        this.isSearch = isSearch;
        this.path = path;
        this.olrResult = olrResult;
        this.start = start;
        this.count = count;
        this.total = total;

        this.result = FlrConstants.LIST_RESULT.OK;
    }

    public FlrConstants.LIST_RESULT getResult() {
        return result;
    }

    public boolean isOlrResult() {
        return olrResult;
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public String getPath() {
        return path;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public RestorableItem[] getObjects() {
        return objects;
    }

    /**
     * A null array counts as 0 items, while getObjects still returns null.
     */
    public int getObjectCount() {
        return objects != null ? objects.length : 0;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getTotal() {
        return total;
    }

    public VirtualMountContextSearcher getVirtualMountContextSearcher() {
        return virtualMountContextSearcher;
    }

    public void setVirtualMountContextSearcher(VirtualMountContextSearcher virtualMountContextSearcher) {
        this.virtualMountContextSearcher = virtualMountContextSearcher;
    }
}
