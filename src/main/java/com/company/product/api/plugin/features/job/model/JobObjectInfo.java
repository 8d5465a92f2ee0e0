/*
 * Pairs an identifier with a name for a job object. Both come through the constructor, and no
 * no-argument constructor is declared.
 */
package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfo {
    private String identifier;
    private String name;

    public JobObjectInfo(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }
}
