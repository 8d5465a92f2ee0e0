/*
 * Empty response type with no fields to read.
 */
package com.company.product.api.plugin.plugins.aws.management.call;

public class DestroySavepointsResponse {
}
