package com.company.product.hypervisors.office365.discovery.core.services.call;

public class DiscoverTeamRequest {
}
