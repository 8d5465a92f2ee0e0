/*
 * A lighter form of the scan server for lists: only id, name, host and platform, with no
 * credential or load factor.
 */
package com.company.product.api.services.scanserver.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A scan server in a list.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ScanServerShortDto {
    private Long id;
    private String name;
    private String host;
    private ApiConstants.PLATFORM platform;
}
