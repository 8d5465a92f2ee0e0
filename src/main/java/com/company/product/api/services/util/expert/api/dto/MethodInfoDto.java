/*
 * A chainable bean for one method. Parameters come as an array of ParameterInfoDto, and every type
 * is held as a string rather than a Class.
 */
package com.company.product.api.services.util.expert.api.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A method of the remote API: its parameters, return type and exceptions, by class name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MethodInfoDto {
    private String name;
    private ParameterInfoDto[] parameters;
    private String returnType;
    private String[] exceptionTypes;
}
