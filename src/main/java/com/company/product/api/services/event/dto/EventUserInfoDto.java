/*
 * User info attached to an event, with chained setters. deleted is a primitive boolean that
 * defaults to false.
 */
package com.company.product.api.services.event.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The user who triggered an event.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EventUserInfoDto {

    public enum EVENT_USER_TYPE {
        NORMAL, SYSTEM, ANONYMOUS
    }

    private EVENT_USER_TYPE type;
    private String name;
    private String tenantName;
    private boolean deleted;
}
