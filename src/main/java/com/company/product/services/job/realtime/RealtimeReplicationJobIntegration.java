/*
 * Declares one operation that maps a DNS name string to a host string.
 */
package com.company.product.services.job.realtime;

public interface RealtimeReplicationJobIntegration {
    String detectJournalServiceHost(final String sanIqDnsName) throws Exception;
}
