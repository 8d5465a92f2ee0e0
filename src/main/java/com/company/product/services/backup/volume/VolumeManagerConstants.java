package com.company.product.services.backup.volume;

public class VolumeManagerConstants {
    // Node OS related constants
    public static final long OS_STARTUP_DELAY = 60 * 1000;
    public static final long SECTOR_SIZE = 512; // 512 * sector_size = volume size in bytes

    // proxy constants
    public static final String REPO_MOUNT_POINT = "/repo"; // the partition mount over the LVM volume
    public static final String VG_DEVICE_NAME = "repo"; // the VG device name
    public static final String LV_DEVICE_NAME = "repoVol"; // the LV device name
    public static final String CRYPT_DEVICE_NAME_OLD = "cryptVol"; // the OLD Crypt device name
    public static final String CRYPT_DEVICE_PATH_OLD = "/dev/mapper/" + CRYPT_DEVICE_NAME_OLD; // the path to the Crypt device
    /**
     * Evaluates to "/dev/mapper/repo-repoVol".
     */
    public static final String LVM_VOLUME_PATH = "/dev/mapper/" + VG_DEVICE_NAME + "-" + LV_DEVICE_NAME; // the path to the LV LVM

    // Cryptsetup
    public static final String CRYPT_DEVICE_NAME = "crypt-" + VG_DEVICE_NAME + "-" + LV_DEVICE_NAME; // the Crypt device name
    /**
     * Evaluates to "/dev/mapper/crypt-repo-repoVol".
     */
    public static final String CRYPT_DEVICE_PATH = "/dev/mapper/" + CRYPT_DEVICE_NAME; // the path to the Crypt device

    // some useful constants
    public static final int PMOVE_NO_DATA_EXIT_CODE = 5; // this is the pvmove exit code when there is no data and success )

    public static final int FILE_SYSTEM_64_BIT_ALREADY_EXIT_CODE = 1; // the exit code for the resize2fs declaring that the file system is already 64bit

    // define all the possible timeouts
    public static final int TIMEOUT_SSH = 48 * 60 * 60 * 1000; // 2 days in milliseconds
}
