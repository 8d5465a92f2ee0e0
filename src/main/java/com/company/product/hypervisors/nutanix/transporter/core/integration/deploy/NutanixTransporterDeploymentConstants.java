/*
 * Shared constants for Nutanix transporter deployment: two file names, a disk image name pattern,
 * and default VM sizing values.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

/**
 * Nutanix Transporter deployment constants
 */
public class NutanixTransporterDeploymentConstants {
  public static final String FILE_PASSWORD = "password.txt";
  public static final String FILE_METADATA = "metadata.txt";

  public static final String TRANSPORTER_DISK_IMAGE_NAME = "acme-transporter-disk-image-{0}";

  /**
   * The L on 20 makes the product a long, so 20 * 1024 * 1024 * 1024 gives 21474836480 bytes (20
   * GiB) without int overflow.
   */
  public static final Long DEFAULT_TRANSPORTER_VM_DISK_SIZE = 20L * 1024 * 1024 * 1024;
  public static final Long DEFAULT_TRANSPORTER_VM_MEMORY = 2048L;
  public static final int DEFAULT_TRANSPORTER_VM_VIRTUAL_CPU = 2;
  public static final int DEFAULT_TRANSPORTER_VM_CORE_PER_VIRTUAL_CPU = 1;

}
