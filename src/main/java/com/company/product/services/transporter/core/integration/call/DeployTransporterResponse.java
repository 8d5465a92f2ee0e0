/*
 * Result of a deployment: DEPLOYED or ALREADY_EXIST, plus raw key and fingerprint bytes.
 * getKeyAsString passes the key bytes to DeployUtils.encodeHex, and toString prints only the
 * result.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.deploy.core.DeployUtils;

public class DeployTransporterResponse {
   public enum RESULT {
      DEPLOYED,
      ALREADY_EXIST
   }

   private RESULT                       result;
   private byte[]                       key;
   private byte[]                       fingerprint;

   /**
    * The arrays are stored as passed, with no copy in this class.
    */
   public DeployTransporterResponse(RESULT result, byte[] key, byte[] fingerprint) {
      this.result = result;
      this.key = key;
      this.fingerprint = fingerprint;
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

   public byte[] getFingerprint() {
      return fingerprint;
   }

   @Override
   public String toString() {
      return "DeployTransporterResponse{" +
                     "result=" + result +
                     '}';
   }
}
