/*
 * Keeps a fixed list of region entries, each tagged with a discovery partition type, plus default
 * region-name constants for three partitions. The list holds 33 entries: 29 NORMAL, 2 US_GOVCLOUD
 * and 2 CHINA_BEIJING. Every entry is built through the two-argument create, so each stores the
 * SDK region name and reports both EC2 and S3 support as true.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import com.amazonaws.regions.Regions;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class SupportedRegions {

    /**
     * The list is built once, when the class loads. The field is public and not final, so any
     * caller can reassign it or, if the list is mutable, change its contents.
     */
    public static List<SupportedRegion> supportedRegionList = CollectionUtils.arl(
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_NORTHEAST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_NORTHEAST_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_NORTHEAST_3),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_SOUTHEAST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_SOUTHEAST_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_SOUTHEAST_3),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_SOUTHEAST_4),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_SOUTH_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_SOUTH_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AP_EAST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_CENTRAL_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_CENTRAL_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_WEST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_WEST_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_WEST_3),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_NORTH_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_SOUTH_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.EU_SOUTH_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.SA_EAST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.US_EAST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.US_EAST_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.US_WEST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.US_WEST_2),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.CA_CENTRAL_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.CA_WEST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.ME_CENTRAL_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.ME_SOUTH_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.AF_SOUTH_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.NORMAL, Regions.IL_CENTRAL_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.US_GOVCLOUD, Regions.GovCloud),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.US_GOVCLOUD, Regions.US_GOV_EAST_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.CHINA_BEIJING, Regions.CN_NORTH_1),
            SupportedRegion.create(AwsDiscoveryItem.TYPE.CHINA_BEIJING, Regions.CN_NORTHWEST_1));

    /**
     * Each default is taken from getName on an SDK Regions constant. That is the same way the list
     * entries get their names, so these strings can be compared directly with
     * SupportedRegion.getName().
     */
    public static final String DEFAULT_AWS_REGION = Regions.DEFAULT_REGION.getName();
    public static final String DEFAULT_AWS_GOV_CLOUD_REGION = Regions.GovCloud.getName();
    public static final String DEFAULT_AWS_CHINA_BEIJING_CLOUD_REGION = Regions.CN_NORTH_1.getName();

    /**
     * All fields are private and set only by the constructor, and no setters exist, so an entry's
     * values stay fixed once created.
     */
    public static class SupportedRegion {
        private AwsDiscoveryItem.TYPE type;
        private String name;
        private boolean isEc2Supported;
        private boolean isS3Supported;

        /**
         * Always marks both services as supported and stores the region's SDK name string rather
         * than the enum itself.
         */
        public static SupportedRegion create(AwsDiscoveryItem.TYPE type, Regions region) {
            return new SupportedRegion(type, region.getName(), true, true);
        }

        /**
         * Allows a region name not covered by the Regions enum, or either support flag set to
         * false; the shown list does not use this overload.
         */
        public static SupportedRegion create(AwsDiscoveryItem.TYPE type, String name, boolean isEc2Supported, boolean isS3Supported) {
            return new SupportedRegion(type, name, isEc2Supported, isS3Supported);
        }

        /**
         * Private, so instances can only come from the two create factories.
         */
        private SupportedRegion(AwsDiscoveryItem.TYPE type, String name, boolean isEc2Supported, boolean isS3Supported) {
            this.type = type;
            this.name = name;
            this.isEc2Supported = isEc2Supported;
            this.isS3Supported = isS3Supported;
        }

        public AwsDiscoveryItem.TYPE getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /**
         * Reflects only the flag passed at creation; every entry in the shown list returns true
         * here and in isS3Supported.
         */
        public boolean isEc2Supported() {
            return isEc2Supported;
        }

        public boolean isS3Supported() {
            return isS3Supported;
        }
    }
}
