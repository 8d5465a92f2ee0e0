/*
 * Describes one list call: the path, an optional paging window, a filter and a progress listener.
 * The one constructor sets all of them, and the chained setters can change them later.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lists the items below a path. Start and count page through the list; null lists all items.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ListRequest extends Request {
    private String path;
    /**
     * Start and count are boxed so that they can be null for listing everything, which a primitive
     * int could not express.
     */
    private Integer start;
    private Integer count;
    private FILTER filter;
    /**
     * Kept out of toString so that logging a request does not print the listener object.
     */
    @ToString.Exclude
    private ItemProgressListener progressListener;

    public ListRequest(String path, Integer start, Integer count, FILTER filter, ItemProgressListener progressListener) {
        this.path = path;
        this.start = start;
        this.count = count;
        this.filter = filter;
        this.progressListener = progressListener;
    }

    public enum FILTER {
        NORMAL,
        CONTAINERS_ONLY
    }
}
