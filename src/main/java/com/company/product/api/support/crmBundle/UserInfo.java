/*
 * Name and email of the registering user, built either through chained setters or through the two
 * constructors.
 */
package com.company.product.api.support.crmBundle;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The user who registers the product.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo {
    private String fullName;
    private String email;
}
