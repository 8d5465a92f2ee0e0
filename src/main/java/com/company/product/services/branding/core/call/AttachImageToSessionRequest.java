/*
 * Carries the inputs for attaching an image file to an image session: the session UUID, a bucket
 * index, the file and a BrandingService resize type. Each setter returns this, so a request can be
 * built in one chained expression. Nothing is checked here, so unset fields stay null.
 */
package com.company.product.services.branding.core.call;

import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

/**
 * {@link AttachImageToSessionRequest} call payload.
 */
public class AttachImageToSessionRequest  extends AsyncSupportedRequest {
  private String sessionUuid;
  /**
   * Defaults to 0 when setBucketIndex is never called.
   */
  private int bucketIndex;
  private File file;
  private BrandingService.RESIZE_TYPE resizeType;

  public BrandingService.RESIZE_TYPE getResizeType() {
    return resizeType;
  }

  public AttachImageToSessionRequest setResizeType(BrandingService.RESIZE_TYPE resizeType) {
    this.resizeType = resizeType;
    return this;
  }

  public String getSessionUuid() {
    return sessionUuid;
  }

  public int getBucketIndex() {
    return bucketIndex;
  }

  public AttachImageToSessionRequest setBucketIndex(int bucketIndex) {
    this.bucketIndex = bucketIndex;
    return this;
  }

  public AttachImageToSessionRequest setSessionUuid(String sessionUuid) {
    this.sessionUuid = sessionUuid;
    return this;
  }

  public File getFile() {
    return file;
  }

  public AttachImageToSessionRequest setFile(File file) {
    this.file = file;
    return this;
  }
}
