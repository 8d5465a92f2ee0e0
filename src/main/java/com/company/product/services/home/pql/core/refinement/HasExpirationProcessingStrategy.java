/*
 * Reads whether the license has an expiration, stores that flag once in the shared context and
 * checks each lead button's has-expiration condition against it through
 * AbstractPqlExpression.checkValue. collect needs to run on the context before match so that the
 * flag is present.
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
public class HasExpirationProcessingStrategy implements ProcessingStrategy {

   @Override
   public Pair<Boolean, String> validate(Object obj) {
      return new ImmutablePair<>(true, "");
   }


   @Override
   public void collect(Map<String, Object> context) throws Exception {
      if (!context.containsKey(HAS_EXPIRATION)) {
         LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();
         context.put(HAS_EXPIRATION, licenseInfo.isHasExpiration());
      }
   }


   @Override
   public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
      // Unlike the numeric strategies, the flag is read as a Boolean object without unboxing and
      // is passed on as is.
      Boolean hasExpiration = (Boolean) context.get(HAS_EXPIRATION);
      // Null or non-button input passes with an empty reason.
      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
      Boolean result = AbstractPqlExpression.checkValue(button.getHasExpiration(), hasExpiration);
      // The failure reason includes the button's configured has-expiration value.
      String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.button.has.expiration.not.match", button.getHasExpiration());

      return new ImmutablePair<>(result, reason);
   }

   @Autowired
   private LicensingService licensingService;


   private static final String HAS_EXPIRATION = "hasexpiration";
}
