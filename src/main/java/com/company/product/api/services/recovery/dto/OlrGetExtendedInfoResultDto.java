/*
 * Wraps a single OlrExtendedInfoDto. The no-argument constructor leaves it null, and the other
 * constructor stores the reference it is passed.
 */
package com.company.product.api.services.recovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OlrGetExtendedInfoResultDto {
    private OlrExtendedInfoDto info;

    public OlrGetExtendedInfoResultDto() {
    }

    public OlrGetExtendedInfoResultDto(OlrExtendedInfoDto info) {
        this.info = info;
    }
}
