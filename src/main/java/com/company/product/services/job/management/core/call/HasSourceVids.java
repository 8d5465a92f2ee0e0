/*
 * Lets a type expose its source vids as an array that can be read and replaced.
 */
package com.company.product.services.job.management.core.call;

public interface HasSourceVids {
    public String[] getSourceVids();
    public void setSourceVids(String[] vids);
}
