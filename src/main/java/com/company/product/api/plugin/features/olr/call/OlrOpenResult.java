/*
 * Holds the items an open call returns, plus an error slot that the constructor leaves null.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The top level items of the database. A database that could not be read gives an error.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class OlrOpenResult extends Result {
    private ApplicationItem[] items;
    /**
     * Stays null unless a failure is recorded through the chained setter, because the constructor
     * sets only the items.
     */
    private ERROR error;

    /**
     * Stores the array reference as given, and a null array is accepted.
     */
    public OlrOpenResult(ApplicationItem[] items) {
        this.items = items;
    }

    public enum ERROR {
        INCORRECT_VERSION,
        INCORRECT_FORMAT,
        STOPPED,
        OTHER
    }
}
