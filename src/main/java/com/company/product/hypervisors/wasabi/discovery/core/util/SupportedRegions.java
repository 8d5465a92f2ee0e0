/*
 * Holds the fixed, ordered list of Wasabi region names, running from the US regions through Canada
 * and Europe to Asia-Pacific.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The regions Wasabi serves buckets in. A region's endpoint is s3.&lt;region&gt;.wasabisys.com.
 */
public class SupportedRegions {

    /**
     * Wrapped as unmodifiable, so add or remove on it throws UnsupportedOperationException, and a
     * new region has to be added to this literal.
     */
    public static final List<String> supportedRegionList = Collections.unmodifiableList(Arrays.asList(
            "us-east-1", "us-east-2", "us-central-1", "us-west-1", "ca-central-1",
            "eu-central-1", "eu-central-2", "eu-west-1", "eu-west-2", "eu-west-3", "eu-south-1",
            "ap-northeast-1", "ap-northeast-2", "ap-southeast-1", "ap-southeast-2"));
}
