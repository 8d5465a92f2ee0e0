/*
 * A chainable bean pairing a group's id with its name; getAllGroups returns a list of these.
 */
package com.company.product.api.services.userrole.ad.adgroup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Id and name of an Active Directory group.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ADGroupShortDto {
    private Long id;
    private String name;
}
