/*
 * Abstract base holding the fields of a tape device save: ids, names and path, transporter,
 * compression, block size, and the location, media pool and offline location ids. Every setter
 * returns this for chaining, but typed as SaveTapeDeviceRequest, so a subclass's own setters must
 * come first in a chain or the result must be cast. toString prints every field and quotes the
 * string fields.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.tape.device.core.model.TapeDevice;

public abstract class SaveTapeDeviceRequest {

  /**
   * The boxed Long ids can be null, meaning the value was not set; this distinguishes them from
   * blockSize, which is a primitive and defaults to 0.
   */
  private Long id;
  private String name;
  private String uuid;
  private String path;
  private String deviceName;
  private Long transporterId;
  /**
   * Compression is one of TapeDevice's TAPE_COMPRESSION values and stays null until it is set.
   */
  private TapeDevice.TAPE_COMPRESSION compression;
  private int blockSize;
  private Long locationId;
  private Long mediaPoolId;
  private Long offlineLocationId;

  public Long getId() {
    return id;
  }

  public SaveTapeDeviceRequest setId(Long id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public SaveTapeDeviceRequest setName(String name) {
    this.name = name;
    return this;
  }

  public String getUuid() {
    return uuid;
  }

  public SaveTapeDeviceRequest setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public String getPath() {
    return path;
  }

  public SaveTapeDeviceRequest setPath(String path) {
    this.path = path;
    return this;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public SaveTapeDeviceRequest setDeviceName(String deviceName) {
    this.deviceName = deviceName;
    return this;
  }

  public Long getTransporterId() {
    return transporterId;
  }

  public SaveTapeDeviceRequest setTransporterId(Long transporterId) {
    this.transporterId = transporterId;
    return this;
  }

  public TapeDevice.TAPE_COMPRESSION getCompression() {
    return compression;
  }

  public SaveTapeDeviceRequest setCompression(TapeDevice.TAPE_COMPRESSION compression) {
    this.compression = compression;
    return this;
  }

  public int getBlockSize() {
    return blockSize;
  }

  /**
   * Any int is accepted here, including zero or a negative value; no range check is done at this
   * level.
   */
  public SaveTapeDeviceRequest setBlockSize(int blockSize) {
    this.blockSize = blockSize;
    return this;
  }

  public Long getLocationId() {
    return locationId;
  }

  public SaveTapeDeviceRequest setLocationId(Long locationId) {
    this.locationId = locationId;
    return this;
  }

  public Long getMediaPoolId() {
    return mediaPoolId;
  }

  public SaveTapeDeviceRequest setMediaPoolId(Long mediaPoolId) {
    this.mediaPoolId = mediaPoolId;
    return this;
  }

  public Long getOfflineLocationId() {
    return offlineLocationId;
  }

  public SaveTapeDeviceRequest setOfflineLocationId(Long offlineLocationId) {
    this.offlineLocationId = offlineLocationId;
    return this;
  }

  @Override
  public String toString() {
    // String fields are wrapped in single quotes with no null check, so a null name prints as
    // name='null', while a null id prints as id=null.
    return "SaveTapeDeviceRequest{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", uuid='" + uuid + '\'' +
        ", path='" + path + '\'' +
        ", deviceName='" + deviceName + '\'' +
        ", transporterId=" + transporterId +
        ", compression=" + compression +
        ", blockSize=" + blockSize +
        ", locationId=" + locationId +
        ", mediaPoolId=" + mediaPoolId +
        ", offlineLocationId=" + offlineLocationId +
        '}';
  }
}
