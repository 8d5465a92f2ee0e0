/*
 * Carries a total point score together with a map of named integer values, both set only in the
 * constructor and read through getters and toString.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import java.util.Map;

public class IdentityPointsCalculationResponse {
   private int points;
   private Map<String, Integer> values;

   public IdentityPointsCalculationResponse(int points, Map<String, Integer> values) {
      this.points = points;
      this.values = values;
   }

   public int getPoints() {
      return points;
   }

   public Map<String, Integer> getValues() {
      return values;
   }

   @Override
   public String toString() {
      return "IdentityPointsCalculationResponse{" + "points=" + points + ", values=" + values + '}';
   }
}
