/*
 * Holds a parent name string and a children count, which is zero until set.
 */
package com.company.product.api.services.globalsearch.dto.protecteditem.container;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ContainerInfoDto {
    private String parent;
    private int children;
}
