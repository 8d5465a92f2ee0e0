/*
 * Works out how many whole days have passed since installation, caches the figure in the shared
 * context and tests each lead button's days-since-installation condition against it via
 * AbstractPqlExpression.checkValue. match depends on collect having stored the value, since it
 * unboxes it as a Long.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.configuration.ConfigurationInfoService;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DayCountSinceInstallationProcessingStrategy implements ProcessingStrategy {

   @Override
   public Pair<Boolean, String> validate(Object obj) {
      return new ImmutablePair<>(true, "");
   }


   @Override
   public void collect(Map<String, Object> context) throws Exception {
      if (!context.containsKey(DAY_COUNT_SINCE_INSTALLATION)) {
         DateTime installedDate = configurationInfoService.getInstallationDate();
         final DateTime now = DateTime.now();
         // Integer division drops any partial day: an installation 2.5 days ago gives 216,000,000
         // / 86,400,000 = 2.
         long days = (now.getMillis() - installedDate.getMillis()) / ONE_DAY;
         context.put(DAY_COUNT_SINCE_INSTALLATION, days);
      }
   }


   @Override
   public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
      long dayCount = (Long) context.get(DAY_COUNT_SINCE_INSTALLATION);
      // Null and non-button objects count as a match with no reason.
      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
      Boolean result = AbstractPqlExpression.checkValue(button.getDaysSinceInstallation(), dayCount);
      // The reason text is looked up only on a failed check and carries the button's configured
      // value.
      String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.days.since.installation.not.match", button.getDaysSinceInstallation());

      return new ImmutablePair<>(result, reason);
   }


   //--- Injected Services ---

   @Autowired
   private ConfigurationInfoService configurationInfoService;

   private static final String DAY_COUNT_SINCE_INSTALLATION = "dayssinceinstallation";

   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, within int range before widening to long.
    */
   private static final long ONE_DAY = 1000 * 60 * 60 * 24; //One Day Time-Span (in millis)
}
