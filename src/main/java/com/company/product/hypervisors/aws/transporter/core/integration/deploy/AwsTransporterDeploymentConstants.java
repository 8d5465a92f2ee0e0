package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

/**
 * Contains Products-specific constants
 */
public class AwsTransporterDeploymentConstants {
    /**
     * Constants related to EC2
     */
    final public static int EC2_TAG_MAX_LEN = 256;
    final public static boolean EC2_ENABLE_ICMP = true;
    /**
     * EC2 reads "-1" as every protocol. A rule using it therefore covers all ports as well.
     */
    final public static String EC2_PROTOCOL_ALL = "-1";
    final public static String EC2_PROTOCOL_TCP = "tcp";
    final public static String EC2_PROTOCOL_ICMP = "icmp";
    
    
    //region Constants: Timeouts and frequency
    final public static long MAX_INSTANCE_START_WAIT = 10 * 60 * 1000;          // maximum time to wait for an instance to start. [msec]
    final public static long MAX_INSTANCE_STOP_WAIT = 10 * 60 * 1000;           // maximum time to wait for an instance to stop. [msec]
    final public static long MAX_INSTANCE_CREATE_WAIT = 15 * 60 * 1000;         // maximum time to wait for an instance to be created. [msec]
    final public static long MAX_INSTANCE_TERMINATE_WAIT = 15 * 60 * 1000;      // maximum time to wait for an instance to terminate. [msec]
    final public static long MAX_VOLUME_ATTACH_WAIT = 6 * 60 * 1000;            // maximum time to wait for the volume to be attached. [msec]
    /**
     * This is an attempt count, not milliseconds, even though it is declared long.
     */
    final public static long MAX_VOLUME_ATTACH_TRIES = 3;                       // try this many times before giving up
    /**
     * 10 * 1000 = 10,000 ms, so attach retries are 10 seconds apart.
     */
    final public static long MAX_VOLUME_ATTACH_RETRY_DELAY = 10 * 1000;         // wait this long before trying again to attach the volume on an error. [msec]
    final public static long MAX_VOLUME_DETACH_WAIT = 10 * 60 * 1000;           // maximum time to wait for a volume to be detached. [msec]
    final public static long MAX_VOLUME_AVAILABLE_WAIT = 10 * 60 * 1000;        // maximum time to wait for a volume to be become available. [msec]
    final public static long INSTANCE_INIT_DELAY = 1 * 60 * 1000;               // this long after the instance is started it will still not be available. [msec]
    final public static long CHECK_STATE_WAIT = 5 * 1000;                       // the normal time to wait after checking state [msec]
    //endregion
    
    final public static String FILE_SSH = "SSH_key.pem";                        // name of the file to download the .zip with the SSH key to.
    final public static String FILE_SSH_OLD = "SSH_key.bin";                    // old Name of the file to download the .zip with the SSH key to.
    final public static String FILE_METADATA = "metadata.txt";                  // name of the file that is exported for use during the import operation.
    final public static String FILE_README = "readme.txt";                      // name of the file to describe the contents of the .zip downloaded to the Appliance after deployment.
    
    static public String NAKIVO_CREATED_TAG = "Nakivo.Created";                 // tag created for all entities used in the application
    static public String PRODUCT_VPC_CIDR_BLOCK = "10.0.0.0/16";                // the CIDR block used for constructing VPC.
    static public String DEFAULT_INSTANCE_TYPE = "t3.micro";                    // the instance type that is used by default when selecting an instance to provision
    static public String DEFAULT_INBOUND_FILTER = "0.0.0.0/0";
}
