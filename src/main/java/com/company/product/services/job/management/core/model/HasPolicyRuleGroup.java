/*
 * Marks a model that exposes a policy rule group, possibly null.
 */
package com.company.product.services.job.management.core.model;

public interface HasPolicyRuleGroup {

    PolicyRuleGroup getPolicyRuleGroup();
}
