/*
 * A chainable bean for one row of a transporter list. It has fewer fields than TransporterHostDto
 * and reuses that class's STATUS enum for status.
 */
package com.company.product.api.services.transporter.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A transporter in a list: its address, its load against its load factor, and its state.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostShortDto {
    private Long id;
    private String host;
    private Integer loadFactor;
    private Integer currentLoad;
    private ApiConstants.STATE state;
    private TransporterHostDto.STATUS status;
    private Integer progress;
}
