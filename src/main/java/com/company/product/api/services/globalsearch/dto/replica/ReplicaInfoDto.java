/*
 * Declares no fields, so its Lombok annotations generate no members.
 */
package com.company.product.api.services.globalsearch.dto.replica;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaInfoDto {
}
