/*
 * A chainable bean that getServiceInfo returns, holding a service name and a list of
 * MethodInfoDto.
 */
package com.company.product.api.services.util.expert.api.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * A service of the remote API with its methods.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ServiceInfoDto {
    private String name;
    private List<MethodInfoDto> methods;
}
