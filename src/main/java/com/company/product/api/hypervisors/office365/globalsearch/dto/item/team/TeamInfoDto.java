/*
 * Holds a team search result. Unlike its sibling item types, it has a name and no size.
 */
package com.company.product.api.hypervisors.office365.globalsearch.dto.item.team;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected team: its name.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TeamInfoDto {
    private String name;
}
