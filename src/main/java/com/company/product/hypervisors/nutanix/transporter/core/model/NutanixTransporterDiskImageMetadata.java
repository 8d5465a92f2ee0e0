/*
 * Holds a transporter disk image's version and image checksum as plain strings. Both start null
 * and nothing here checks their format. Each setter returns the object, so values can be chained.
 */
package com.company.product.hypervisors.nutanix.transporter.core.model;

/**
 * NutanixTransporterDiskImageMetadata file structure
 */
public class NutanixTransporterDiskImageMetadata {
  private String version;
  private String imageChecksum;

  public String getVersion() {
    return version;
  }

  public NutanixTransporterDiskImageMetadata setVersion(String version) {
    this.version = version;
    return this;
  }

  public String getImageChecksum() {
    return imageChecksum;
  }

  public NutanixTransporterDiskImageMetadata setImageChecksum(String imageChecksum) {
    this.imageChecksum = imageChecksum;
    return this;
  }
}
