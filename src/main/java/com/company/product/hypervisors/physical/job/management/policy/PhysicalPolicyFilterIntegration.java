/*
 * Adapts policy filtering to physical machines: every job and action type maps to PhysicalMachine,
 * and no policy rule counts as a collection filter. The network-related hooks throw
 * FeatureNotSupportedException, so network-based filtering is unavailable.
 */
package com.company.product.hypervisors.physical.job.management.policy;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;

import org.springframework.stereotype.Component;

@Component
public class PhysicalPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

   @Override
   public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
      return PhysicalMachine.class;
   }

   @Override
   public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
      // Any object other than a PhysicalMachine makes this cast throw ClassCastException.
      PhysicalMachine pm = (PhysicalMachine) object;
      // With includeInaccessible, anything whose condition is not NOT_FOUND passes, so an
      // inaccessible but known machine passes; without the flag only accessible machines do.
      return (includeInaccessible ? pm.getCondition() != Hierarchical.CONDITION.NOT_FOUND : pm.isAccessible());
   }

   @Override
   public boolean isCollectionFilter(PolicyRule policyRule) {
      return false;
   }

   @Override
   protected String getSearchAliasNetworkAttribute() {
      throw new FeatureNotSupportedException();
   }

   @Override
   protected Class getNetworkClass() {
      throw new FeatureNotSupportedException();
   }

   @Override
   protected String getNetworkAttribute() {
      throw new FeatureNotSupportedException();
   }
}
