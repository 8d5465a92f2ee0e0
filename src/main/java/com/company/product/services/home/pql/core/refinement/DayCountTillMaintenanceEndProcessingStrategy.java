/*
 * Turns the license's remaining maintenance time into a day count, stores it once in the shared
 * context and checks each lead button's days-till-maintenance-end condition against it. collect
 * must have run on the same context before match, which unboxes the stored Long.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DayCountTillMaintenanceEndProcessingStrategy implements ProcessingStrategy {

   @Override
   public Pair<Boolean, String> validate(Object obj) {
      return new ImmutablePair<>(true, "");
   }


   @Override
   public void collect(Map<String, Object> context) throws Exception {
      if (!context.containsKey(DAY_COUNT_TILL_MAINTENANCE_END)) {
         LicenseInfoResponse targetLicenseInfo = licensingService.getLicenseInfo();
         // Treats getMaintenanceEndsIn as milliseconds and rounds up, so a partial day counts as a
         // full one: 1.5 days becomes 2 and 0.2 becomes 1, while -1.5 rounds toward zero to -1.
         // The * 1.0 forces floating-point division so ceil sees the fraction.
         long maintenanceExpiresInDays = (long) Math.ceil(targetLicenseInfo.getMaintenanceEndsIn() * 1.0 / (1000 * 60 * 60 * 24));

         context.put(DAY_COUNT_TILL_MAINTENANCE_END, maintenanceExpiresInDays);
      }
   }


   @Override
   public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
      long dayCount = (Long) context.get(DAY_COUNT_TILL_MAINTENANCE_END);
      // Null or non-button input passes with an empty reason.
      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
      // On a mismatch the reason is a localized message that includes the button's configured
      // value.
      Boolean result = AbstractPqlExpression.checkValue(button.getDaysTillMaintenanceEnd(), dayCount);
      String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.days.till.maintenance.end.not.match", button.getDaysTillMaintenanceEnd());

      return new ImmutablePair<>(result, reason);
   }


   //--- Injected Services ---

   @Autowired
   private LicensingService licensingService;


   private static final String DAY_COUNT_TILL_MAINTENANCE_END = "daystillmaintenanceend";

   private static final long ONE_DAY = 1000 * 60 * 60 * 24; //One Day Time-Span (in millis)
}
