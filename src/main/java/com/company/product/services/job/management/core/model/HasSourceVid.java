/*
 * Marks a model that exposes a source vid string.
 */
package com.company.product.services.job.management.core.model;

public interface HasSourceVid {

    String getSourceVid();

}
