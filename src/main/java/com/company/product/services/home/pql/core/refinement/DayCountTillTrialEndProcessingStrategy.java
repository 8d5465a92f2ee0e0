/*
 * Converts the license's remaining expiry time into a day count, stores it once in the shared
 * context and matches each lead button's days-till-trial-end condition against it. match reads the
 * value that collect stored, so collect has to run first on the same context.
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
public class DayCountTillTrialEndProcessingStrategy implements ProcessingStrategy {

   @Override
   public Pair<Boolean, String> validate(Object obj) {
      return new ImmutablePair<>(true, "");
   }


   @Override
   public void collect(Map<String, Object> context) throws Exception {
      if (!context.containsKey(DAY_COUNT_TILL_TRIAL_END)) {
         LicenseInfoResponse targetLicenseInfo = licensingService.getLicenseInfo();
         // getExpiresIn is divided as milliseconds in floating point and rounded up: 36 hours
         // (129,600,000 ms) gives 1.5, hence 2 days, while exactly one day gives 1.
         long expiresInDays = (long) Math.ceil(targetLicenseInfo.getExpiresIn() * 1.0 / (1000 * 60 * 60 * 24));

         context.put(DAY_COUNT_TILL_TRIAL_END, expiresInDays);
      }
   }


   @Override
   public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
      long dayCount = (Long) context.get(DAY_COUNT_TILL_TRIAL_END);
      // Input that is null or not a button response is accepted unconditionally.
      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
      Boolean result = AbstractPqlExpression.checkValue(button.getDaysTillTrialEnd(), dayCount);
      // Builds a localized reason with the button's configured value only when the check fails.
      String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.days.till.trial.end.not.match", button.getDaysTillTrialEnd());

      return new ImmutablePair<>(result, reason);
   }


   //--- Injected Services ---

   @Autowired
   private LicensingService licensingService;


   private static final String DAY_COUNT_TILL_TRIAL_END = "daystilltrialend";

   private static final long ONE_DAY = 1000 * 60 * 60 * 24; //One Day Time-Span (in millis)
}
