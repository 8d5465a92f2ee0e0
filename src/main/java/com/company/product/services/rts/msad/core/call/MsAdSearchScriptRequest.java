/*
 * Search script request that turns UI filter criteria into simple name/value pairs. Callers add
 * criteria one at a time with addFilter, which creates the list on first use, or replace the whole
 * list with setFilterList.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.List;

public class MsAdSearchScriptRequest extends MsAdScriptRequest {

    private List<FilterCriteria> filterList;

    /**
     * A non-static inner class, so each pair keeps a reference to its enclosing request and can
     * only be created through one.
     */
    class FilterCriteria {
        private String name;
        private String value;

        public FilterCriteria(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


    public List<FilterCriteria> getFilterList() {
        return filterList;
    }

    public MsAdSearchScriptRequest setFilterList(List<FilterCriteria> filterList) {
        this.filterList = filterList;
        return this;
    }


    /**
     * Takes the name and value the criterion returns at call time, so later changes to the
     * criterion do not reach the list. Duplicate names are kept as separate entries, and a null
     * filter throws NullPointerException.
     */
    public void addFilter(DataFilterCriterion filter) {
        if (this.filterList == null) {
            this.filterList = new ArrayList<>();
        }
        this.filterList.add(new FilterCriteria(filter.getName(), filter.getValue()));
    }

    @Override
    public MsAdSearchScriptRequest setDebug(boolean debug) {
        return (MsAdSearchScriptRequest) super.setDebug(debug);
    }

    @Override
    public MsAdSearchScriptRequest setLogFile(String logFile) {
        return (MsAdSearchScriptRequest) super.setLogFile(logFile);
    }

    @Override
    public MsAdSearchScriptRequest setMethod(String method) {
        return (MsAdSearchScriptRequest) super.setMethod(method);
    }

    @Override
    public MsAdSearchScriptRequest setPath(String path) {
        return (MsAdSearchScriptRequest) super.setPath(path);
    }

    @Override
    public MsAdSearchScriptRequest setMountPort(int mountPort) {
        return (MsAdSearchScriptRequest) super.setMountPort(mountPort);
    }
}
