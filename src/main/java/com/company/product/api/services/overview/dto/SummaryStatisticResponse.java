/*
 * Dashboard summary: the issue total, one instance-and-issue pair each for jobs, transporters,
 * repositories and monitoring, and the activity count.
 */
package com.company.product.api.services.overview.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SummaryStatisticResponse {
    private long totalIssues;
    private InstancesAndIssuesDto job;
    private InstancesAndIssuesDto transporter;
    private InstancesAndIssuesDto repository;
    private InstancesAndIssuesDto monitoring;
    private int activitiesCount;
}
