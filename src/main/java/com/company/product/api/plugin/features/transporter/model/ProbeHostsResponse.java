/*
 * Result of probing hosts through a transporter: whether the transporter itself answered, and one
 * AvailabilityInfo for each host, keyed by a String.
 */
package com.company.product.api.plugin.features.transporter.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ProbeHostsResponse {
    private boolean transporterAvailable;
    private Map<String, AvailabilityInfo> availabilityInfo;
}
