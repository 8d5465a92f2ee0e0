/*
 * Declares one accessor through which implementing types expose their UploadResource.
 */
package com.company.product.services.rts.rts.core.upload;

public interface UploadList
{
   UploadResource getUploadResource();
}
