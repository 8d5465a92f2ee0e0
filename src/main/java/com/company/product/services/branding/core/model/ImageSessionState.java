/*
 * Tracks the images of one upload session in five parallel slots, where the file, its path and its
 * attributes share an index. reset restores INITIAL with fresh empty arrays, and setState stamps
 * the change time in updated. Fields are volatile so readers see the latest references. getLOCK
 * exposes a monitor for callers making compound updates, and the class itself never synchronizes
 * on it. The copy constructor shares the source's arrays rather than cloning them, so slot writes
 * through either object are seen by both.
 */
package com.company.product.services.branding.core.model;

import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.joda.time.DateTime;

/** ImageSessionState contains information about uploaded images. */
public class ImageSessionState {
  public enum SESSION_STATE {
    INITIAL,
    PROCESSING_IMAGE,
  }

  private final Object LOCK = new Object();

  private String uuid;

  private volatile SESSION_STATE state;
  private volatile File[] image;
  private volatile String[] imagePath;
  private volatile ImageAttribute[] imageAttributes;
  private volatile String lastError;
  private volatile DateTime updated;

  public ImageSessionState(String uuid) {
    this.uuid = uuid;
    // updated stays null until setState is first called, because reset does not set it.
    reset();
  }

  public ImageSessionState(ImageSessionState state) {
    this.image = state.image;
    this.imagePath = state.imagePath;
    this.imageAttributes = state.imageAttributes;
    this.state = state.state;
    this.updated = state.updated;
    this.lastError = state.lastError;
    this.uuid = state.uuid;
  }

  public String getUuid() {
    return uuid;
  }

  public File getImage(int index) {
    // The index must be 0 to 4, or the array access throws; an empty slot returns null.
    return image != null ? image[index] : null;
  }

  public long getSize(int index) {
    // Empty slots report 0, as do the height and width getters below.
    return imageAttributes != null && imageAttributes[index] != null
        ? imageAttributes[index].getSize()
        : 0L;
  }

  public int getHeight(int index) {
    return imageAttributes != null && imageAttributes[index] != null
        ? imageAttributes[index].getHeight()
        : 0;
  }

  public int getWidth(int index) {
    return imageAttributes != null && imageAttributes[index] != null
        ? imageAttributes[index].getWidth()
        : 0;
  }

  public File[] getAllImages() {
    return image;
  }

  public String[] getAllImagePaths() {
    return imagePath;
  }

  public void reset() {
    this.state = SESSION_STATE.INITIAL;
    // reset replaces the arrays instead of clearing them, so a copy made earlier keeps the old
    // ones; lastError is left unchanged.
    this.image = new File[0 + 5];
    this.imagePath = new String[0 + 5];
    this.imageAttributes = new ImageAttribute[0 + 5];
  }

  public ImageSessionState setImage(int index, File image) {
    this.image[index] = image;
    return this;
  }

  public ImageSessionState setImagePath(int index, String imagePath) {
    this.imagePath[index] = imagePath;
    return this;
  }

  public ImageSessionState setImageAttribute(int index, long size, int height, int width) {
    this.imageAttributes[index] = new ImageAttribute(size, height, width);
    return this;
  }

  public String getLastError() {
    return lastError;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public SESSION_STATE getState() {
    return state;
  }

  public ImageSessionState setLastError(String lastError) {
    this.lastError = lastError;
    return this;
  }

  public ImageSessionState setState(SESSION_STATE state) {
    this.state = state;
    // Only state changes refresh updated; setting images or errors does not.
    this.updated = DatetimeUtils.getCurrentDatetime();
    return this;
  }

  public Object getLOCK() {
    return LOCK;
  }
}
