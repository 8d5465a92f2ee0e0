/*
 * Wraps a list of instance names. The argument constructor keeps the list reference it is passed,
 * and the no-argument constructor leaves the field null.
 */
package com.company.product.api.services.recovery.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ListInstancesDto {
    private List<String> instances;

    public ListInstancesDto() {
    }

    public ListInstancesDto(List<String> instances) {
        this.instances = instances;
    }
}
