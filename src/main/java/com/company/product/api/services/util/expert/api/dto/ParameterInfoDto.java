/*
 * A chainable bean holding a parameter's name and its type as a string.
 */
package com.company.product.api.services.util.expert.api.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A parameter of a remote API method.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ParameterInfoDto {
    private String name;
    private String type;
}
