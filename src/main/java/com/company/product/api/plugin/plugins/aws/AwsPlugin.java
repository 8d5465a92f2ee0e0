/*
 * Ties the AWS plugin into the host as a plugin that can execute jobs. It also exposes the
 * management service for work outside job runs.
 */
package com.company.product.api.plugin.plugins.aws;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;

/**
 * The AWS EC2 plugin: runs EC2 instance jobs and manages what they leave in the account.
 */
public interface AwsPlugin extends Plugin, SupportsJobExecution {

    AwsManagementService getAwsManagementService();
}
