/*
 * Result of detecting or injecting a key: INJECTED, ALREADY_EXIST or NOT_EXIST, with the key as a
 * string. Unlike the deploy and upgrade responses, it can be changed afterwards through chained
 * setters.
 */
package com.company.product.services.transporter.core.integration.call;

public class DetectOrInjectKeyResponse {
   public enum RESULT {
      INJECTED,
      ALREADY_EXIST,
      NOT_EXIST
   }

   private RESULT result;
   private String key;

   public DetectOrInjectKeyResponse(RESULT result, String key) {
      this.result = result;
      this.key = key;
   }

   public RESULT getResult() {
      return result;
   }

   public DetectOrInjectKeyResponse setResult(RESULT result) {
      this.result = result;
      return this;
   }

   public String getKey() {
      return key;
   }

   public DetectOrInjectKeyResponse setKey(String key) {
      this.key = key;
      return this;
   }
}
