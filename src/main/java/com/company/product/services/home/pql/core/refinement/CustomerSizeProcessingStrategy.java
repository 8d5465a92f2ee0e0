/*
 * Counts virtual machines across all discovered hypervisor hosts, stores the total in the shared
 * context and checks each lead button's customer-size condition against it. collect must run
 * before match on the same context, because match unboxes the stored Integer.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.i18n.Lang;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class CustomerSizeProcessingStrategy extends AbstractHypervisorProcessingStrategy {


   @Override
   public Pair<Boolean, String> validate(Object obj) {
      return new ImmutablePair<>(true, "");
   }


   @Override
   public void collect(Map<String, Object> context) throws Exception {
      // The parent collect fills HYPERVISOR_INFO first; collectCustomerSizeInfo reads that entry
      // and depends on it being there.
      super.collect(context);
      if (!context.containsKey(CUSTOMER_SIZE)) {
         int customerSize = collectCustomerSizeInfo(context);
         context.put(CUSTOMER_SIZE, customerSize);
      }
   }

   @Override
   public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
      int customerSize = (Integer) context.get(CUSTOMER_SIZE);
      // Anything that is not a lead button response, including null, passes with an empty reason.
      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
      Boolean result = AbstractPqlExpression.checkValue(button.getCustomerSize(), customerSize);
      // A failed check gets a localized message built from the button's configured size; a passed
      // check gets an empty reason.
      String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.customer.size.not.match", button.getCustomerSize());

      return new ImmutablePair<>(result, reason);
   }

   /**
    * Sums getVmCount over every host of every hypervisor type; hosts with 3, 5 and 2 VMs give 10,
    * and an empty map gives 0.
    */
   private int collectCustomerSizeInfo(Map<String, Object> context) {
      Map<CommonConstants.HvType, List<HostInfo>> hostInfo = (Map<CommonConstants.HvType, List<HostInfo>>) context.get(HYPERVISOR_INFO);

      int customerSize = 0;
      for (CommonConstants.HvType hvType : hostInfo.keySet()){
         for (HostInfo host : hostInfo.get(hvType)){
	customerSize += host.getVmCount();
         }
      }
      return customerSize;
   }


   private static final String CUSTOMER_SIZE = "customersize";

}
