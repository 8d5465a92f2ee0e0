/*
 * The all-args constructor takes just credentialType, the only field declared here. Name, vid and
 * the other inherited attributes need setters.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class CredentialNodeDto extends InventoryNodeImpl {
    private ApiConstants.CREDENTIAL_TYPE credentialType;
}
