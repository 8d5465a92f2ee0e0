/*
 * Gathers fixed values for the S3-compatible storage integration: table names, the default region
 * from the AWS SDK, region lists for two endpoints, inventory type ids and domain string values.
 */
package com.company.product.hypervisors.s3compatible.constants;

import com.amazonaws.regions.Regions;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class S3CompatibleConstants {


    /**
     * getTypeName returns the constant's name, so the set holds the single string
     * S3_COMPATIBLE_DISCOVERY_ITEM.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeName());
    public static final String DEFAULT_REGION = Regions.DEFAULT_REGION.getName();
    public static final String TABLE_DISCOVERY_ITEM = "s3Compatible_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "s3Compatible_DiscoveryItemsStateInfo";
    public static final String TABLE_DISCOVERY_ITEM_REGION = "s3Compatible_DiscoveryItemsRegions";
    public static final String TABLE_DISCOVERY_ITEM_REGION_PREVIOUS = "s3Compatible_DiscoveryItemsRegionsPrevious";
    public static final String TABLE_REGION = "s3Compatible_Regions";
    public static final String TABLE_BUCKET = "s3Compatible_Bucket";
    public static final String STORAGE_TYPE = "Generic S3 storage";

    /**
     * Arrays.asList gives fixed-size lists: elements can be replaced, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> SEAGATE_REGIONS = Arrays.asList("us-east-1", "us-east-2", "us-west-1", "us-central-1", "us-central-2", "eu-west-1", "ap-southeast-1");
    public static final List<String> SYNOLOGYC2_REGIONS = Arrays.asList("eu-001", "eu-002", "us-001", "us-002", "tw-001");


    /**
     * Each constant's value equals its own name, so getValue, toString and getTypeName all return
     * the same string.
     */
    public enum TYPE implements HasTypeId {
        S3_COMPATIBLE_DISCOVERY_ITEM("S3_COMPATIBLE_DISCOVERY_ITEM"),
        S3_COMPATIBLE_BUCKET("S3_COMPATIBLE_BUCKET"),
        S3_COMPATIBLE_REGION("S3_COMPATIBLE_REGION");


        private String value;

        TYPE(String value) {
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * This overloads equals rather than overriding it, so it is chosen only when the
         * argument's static type is String; a null argument returns false.
         */
        public boolean equals(String val) {
            return this.value.equals(val);
        }

        /**
         * Linear search over the three constants; an unknown or null string returns null instead
         * of throwing as valueOf would.
         */
        public static TYPE getByValue(String t) {
            for(TYPE val : TYPE.values()) {
                if(val.getValue().equals(t))
                    return val;
            }

            return null;
        }

        @Override
        public Long getTypeUuid() {
            return Long.valueOf(value.hashCode());
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    public enum DOMAIN_S3_COMPATIBLE {
        SYNOLOGYC2("synologyc2"),
        SEAGATE("lyvecloud.seagate");

        private String value;

        DOMAIN_S3_COMPATIBLE(String value) {
            this.value = value;
        }

        public String getValue() { return value; }

    }
}
