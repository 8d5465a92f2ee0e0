/*
 * Instance count of one AwsAccount, a long that reads 0 until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An AWS account in the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsAccount {
    private long ec2InstanceCount;
}
