/*
 * Reads the related vids as an array and replaces them through varargs.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event related to further inventory items, given by their vids.
 */
public interface RelatedEntityAware {
    String[] getRelatedVids();

    void setRelatedVids(String... relatedVids);
}
