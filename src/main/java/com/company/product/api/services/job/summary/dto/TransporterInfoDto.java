/*
 * Chainable bean for a transporter: identity, state, load figures and three separate role flags
 * that may be set together for one transporter.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A transporter used by a job or group, with the roles it plays there. An automatic choice is
 * listed without a host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterInfoDto {
    private String vid;
    private String name;
    /**
     * Boxed, so it can hold null as well as true and false.
     */
    private Boolean isAuto;
    private ApiConstants.STATE state;
    private Integer maxLoadFactor;
    private int currentTotalLoad;
    private boolean usedAsSource;
    private boolean usedAsTarget;
    private boolean usedAsProxy;
}
