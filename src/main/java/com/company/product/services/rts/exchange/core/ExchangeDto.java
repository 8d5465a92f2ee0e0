/*
 * Carries the parameters of an Exchange search or listing: the EDB path, item paths, paging start
 * and limit, attachment and search condition, all left null until set. getPaths replaces a null
 * list with an empty immutable list the first time it is read, so callers can iterate without a
 * null check but cannot add to that default.
 */
package com.company.product.services.rts.exchange.core;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ExchangeDto {

    private String edbPath;

    private List<String> paths;

    private Integer start;

    private Integer limit;

    private String attachment;

    private String searchCondition;

    public String getEdbPath() {
        return edbPath;
    }

    public void setEdbPath(String edbPath) {
        this.edbPath = edbPath;
    }

    public List<String> getPaths() {
        // Collections.emptyList is immutable, so code that adds to the result after no paths were
        // set gets an UnsupportedOperationException.
        if(Objects.isNull(paths)) {
            paths = Collections.emptyList();
        }
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getSearchCondition() {
        return searchCondition;
    }

    public void setSearchCondition(String searchCondition) {
        this.searchCondition = searchCondition;
    }


    /**
     * Returns an instance with every field unset.
     */
    public static ExchangeDto empty(){
        return new ExchangeDto();
    }
}
