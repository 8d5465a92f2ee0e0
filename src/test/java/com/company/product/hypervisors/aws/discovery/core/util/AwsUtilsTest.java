/*
 * Checks AwsUtils.isInstanceTypeSupported on two types: t3.micro passes only with hvm, m1.small
 * only with paravirtual, and true as the second argument lets m1.small pass with hvm too.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An instance can only be restored on a type of its virtualization family; Windows runs on all.
 */
public class AwsUtilsTest {

    @Test
    public void instanceTypesMustFitTheVirtualization() {
        assertFalse(AwsUtils.isInstanceTypeSupported("m1.small", false, "hvm"));
        assertFalse(AwsUtils.isInstanceTypeSupported("t3.micro", false, "paravirtual"));
        assertTrue(AwsUtils.isInstanceTypeSupported("t3.micro", false, "hvm"));
        assertTrue(AwsUtils.isInstanceTypeSupported("m1.small", false, "paravirtual"));
        assertTrue(AwsUtils.isInstanceTypeSupported("m1.small", true, "hvm"));
    }
}
