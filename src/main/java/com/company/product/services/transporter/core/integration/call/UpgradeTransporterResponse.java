/*
 * Result of an upgrade: SUCCEEDED or SKIPPED, with an optional key. The one-argument constructor
 * leaves the key null, and toString omits it. The generic integration stores the key only after
 * SUCCEEDED, and only when the key differs from the stored one.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.deploy.core.DeployUtils;

public class UpgradeTransporterResponse {
   public enum RESULT {
      SUCCEEDED,
      SKIPPED
   }

   private RESULT                       result;
   private byte[]                       key;

   public UpgradeTransporterResponse(RESULT result) {
      this.result = result;
      this.key = null;
   }

   public UpgradeTransporterResponse(RESULT result, byte[] key) {
      this.result = result;
      this.key = key;
   }

   public RESULT getResult() {
      return result;
   }

   public byte[] getKey() {
      return key;
   }

   public String getKeyAsString(){
      return DeployUtils.encodeHex(getKey());
   }

   @Override
   public String toString() {
      return "UpgradeTransporterResponse{" +
                     "result=" + result +
                     '}';
   }
}
