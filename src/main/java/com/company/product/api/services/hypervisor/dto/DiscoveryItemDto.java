/*
 * Base holder for a discovery item's state, filled through chained setters. Setters inherited by
 * subclasses still return DiscoveryItemDto, so a chain must call the subclass setters before
 * these.
 */
package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovery item (an added hypervisor, cloud account or storage) with its state, as every
 * hypervisor type shows it; the subclasses add the settings of their type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemDto {
    private String vid;
    private String name;
    private String targetVid;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    private boolean preventModification;
    private boolean locked;
    private boolean wasDiscoveredOnce;
    private boolean wasEdited;
    /**
     * progress is boxed and may be null, which is distinct from zero. The boolean flags are read
     * through is-prefixed getters such as isWasDiscoveredOnce.
     */
    private Integer progress;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
