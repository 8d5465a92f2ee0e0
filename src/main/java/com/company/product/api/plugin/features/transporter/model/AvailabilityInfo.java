/*
 * Each instance holds one host's outcome: a flag and an error text, which stays null until set.
 */
package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Whether the transporter reached one host, and why not.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AvailabilityInfo {
    private boolean available;
    private String error;
}
