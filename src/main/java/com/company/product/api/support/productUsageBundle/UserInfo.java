/*
 * Counts of custom roles, locally created users and logged-in AD users, each a long that defaults
 * to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How many users and roles are defined.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UserInfo {
    private long noOfCustomCreatedRole;
    private long noOfLocalCreatedUser;
    private long noOfLoggedInAdUser;
}
