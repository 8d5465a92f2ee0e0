/*
 * Wraps one session state enum value. The empty constructor leaves it null, and the other sets it
 * in one call.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SessionStateDto {
    private ApiConstants.RECOVERY_SESSION_STATE state;

    public SessionStateDto() {
    }

    public SessionStateDto(ApiConstants.RECOVERY_SESSION_STATE state) {
        this.state = state;
    }
}
