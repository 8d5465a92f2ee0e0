/*
 * Declares four argument-free queries that implementations answer independently, so no call
 * depends on another being made first.
 */
package com.company.product.services.util.configuration.integration;

/**
 * Tells the configuration of one kind of inventory: whether items are discovered, and how many
 * items, backups and replicas it has.
 */
public interface ConfigurationInfoIntegration {

    boolean isConfigured();

    long getBackupCount();

    long getDiscoveryItemCount();

    long getReplicaCount();
}
