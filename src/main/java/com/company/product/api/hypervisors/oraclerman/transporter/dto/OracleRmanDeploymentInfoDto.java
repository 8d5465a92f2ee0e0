/*
 * Carries one field, the database name shown for a transporter, set through a chained setter.
 */
package com.company.product.api.hypervisors.oraclerman.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The Oracle database host a transporter serves, as the transporter views show it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDeploymentInfoDto {
    private String oracleRmanDatabaseName;
}
