/*
 * Immutable holder for one image's size, height and width, fixed in the constructor;
 * ImageSessionState keeps one per image slot.
 */
package com.company.product.services.branding.core.model;

/**
 * {@link ImageAttribute} contains additional image information.
 */
public class ImageAttribute {
  private long size;
  private int height;
  private int width;

  public ImageAttribute(long size, int height, int width) {
    this.size = size;
    this.height = height;
    this.width = width;
  }

  public long getSize() {
    return size;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }
}
