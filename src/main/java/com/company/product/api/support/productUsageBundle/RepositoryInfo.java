/*
 * Space and content of one repository: backup and recovery-point counts as longs, free, total and
 * used space as doubles, and a type string. The numbers default to 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup repository: kind, space and content.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryInfo {
    private long noOfBackups;
    private long noOfRecoveryPoints;
    private double repositoryFreeSpace;
    private double repositorySpace;
    private String repositoryType;
    private double repositoryUsedSpace;
}
