package com.company.product.api.plugin.plugins.aws.management.call;

/**
 * Asks to remove the savepoints (snapshots) kept in the account.
 */
public class DestroySavepointsRequest {
}
