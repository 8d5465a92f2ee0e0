/*
 * Monitored container with its source vid, its position and a Boolean that may be null for
 * excluding its children.
 */
package com.company.product.api.services.monitoring.metric.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringContainerDto {
    private String sourceVid;
    private Integer position;
    private Boolean excludeChildren;
}
