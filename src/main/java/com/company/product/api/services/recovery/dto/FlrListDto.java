/*
 * A generic page bean: items of type T with start, total and a more flag, plus a result code for
 * the listing.
 */
package com.company.product.api.services.recovery.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One page of a listing or search in a recovery session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FlrListDto<T> {
    private String path;
    /**
     * Starts empty, so a page with no hits has an empty item list rather than null.
     */
    private List<T> items = new ArrayList<>();
    /**
     * Start and total are boxed, so either may be null when it is not reported.
     */
    private Integer start;
    private Integer total;
    private boolean hasMore;
    private boolean search;
    private boolean olrSupport;
    private boolean olrResult;
    private LIST_RESULT result;
    private String dbName;

    public enum LIST_RESULT {
        OK,
        INCORRECT_VERSION,
        INCORRECT_FORMAT,
        PERMISSIONS,
        STOPPED_INSTANCE,
        GENERIC_ERROR
    }
}
