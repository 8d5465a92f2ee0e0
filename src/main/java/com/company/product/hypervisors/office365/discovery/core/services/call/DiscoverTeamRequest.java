/*
 * Carries one Graph team and what is needed to store it: the tenant, the type group, an open Graph
 * service and the discovery timestamp. Lombok adds getters and a constructor that takes the fields
 * in this order.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.extensions.Team;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.joda.time.DateTime;

/**
 * A team as Graph returns it, to be stored under the given type group of the tenant. The map
 * caches the mailbox purpose of each user id already looked up, and the timestamp marks what this
 * discovery saw.
 */
@Getter
@RequiredArgsConstructor
public class DiscoverTeamRequest {
    private final Team team;
    /**
     * TeamService.discover writes into this map with computeIfAbsent, so it must be mutable and
     * may be shared between calls.
     */
    private final Map<String, String> mailboxTypeMap;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem discoveryItem;
    private final ExchangeGraphService exchangeGraphService;
    /**
     * Used as both the added time of new records and the updated time of every record written.
     */
    private final DateTime timestamp;
}
