package com.company.product.hypervisors.nutanix.util;

/**
 * A Prism task did not end within the time waited for it.
 */
public class TimeoutException extends Exception {
}
