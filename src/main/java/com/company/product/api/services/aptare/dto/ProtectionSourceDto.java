/*
 * All six fields are Strings, so type and hvType are not checked against any enum, and unset
 * values stay null.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An item that jobs can protect: a machine or another source of a hypervisor type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProtectionSourceDto {
    private String vid;
    private String name;
    private String type;
    private String hvType;
    private String containerName;
    private String tenantId;
}
