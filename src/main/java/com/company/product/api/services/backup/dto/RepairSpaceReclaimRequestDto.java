/*
 * Request naming, by id, the repository whose space reclaim is to be repaired. Its setters chain.
 */
package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepairSpaceReclaimRequestDto {
    private Long repositoryId;
}
