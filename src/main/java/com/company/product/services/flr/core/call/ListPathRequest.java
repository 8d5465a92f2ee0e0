/*
 * Parameters for listing the entries under a path in a session: the session uuid, the path, a list
 * mode and filter from FlrConstants, and an optional start and limit window. Setters return this
 * for chaining, and toString prints every field.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;

public class ListPathRequest {
    private String uuid;
    private String path;
    private FlrConstants.LIST_MODE listMode;
    private FlrConstants.LIST_FILTER listFilter;
    /**
     * start and limit are Integer, so null means not given, which differs from 0; no range or sign
     * check is done here.
     */
    private Integer start;
    private Integer limit;

    public FlrConstants.LIST_FILTER getListFilter() {
        return listFilter;
    }

    public ListPathRequest setListFilter(FlrConstants.LIST_FILTER listFilter) {
        this.listFilter = listFilter;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ListPathRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ListPathRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public FlrConstants.LIST_MODE getListMode() {
        return listMode;
    }

    public ListPathRequest setListMode(FlrConstants.LIST_MODE listMode) {
        this.listMode = listMode;
        return this;
    }

    public Integer getStart() {
        return start;
    }

    public ListPathRequest setStart(Integer start) {
        this.start = start;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public ListPathRequest setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ListPathRequest{");
        sb.append("uuid='").append(uuid).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", listMode=").append(listMode);
        sb.append(", listFilter=").append(listFilter);
        sb.append(", start=").append(start);
        sb.append(", limit=").append(limit);
        sb.append('}');
        return sb.toString();
    }
}
