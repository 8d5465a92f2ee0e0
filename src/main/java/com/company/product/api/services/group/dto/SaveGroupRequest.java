/*
 * All three fields are references, so a new request has id, name and parentId null until set.
 */
package com.company.product.api.services.group.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates a group, or renames and moves the one with the id.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveGroupRequest {
    private Long id;
    private String name;
    private Long parentId;
}
