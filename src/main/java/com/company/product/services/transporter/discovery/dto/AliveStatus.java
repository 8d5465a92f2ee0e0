/*
 * Records whether something was last seen alive or dead and when, built through the alive and dead
 * factory methods. The fields can be changed after creation and nothing here synchronizes; callers
 * sharing one instance can lock on the object from getLOCK.
 */
package com.company.product.services.transporter.discovery.dto;

import org.joda.time.DateTime;

public class AliveStatus {

   private final Object LOCK = new Object();
   private DateTime     when;
   private Boolean      available;

   public static AliveStatus alive(DateTime when) {
      return new AliveStatus(when, true);
   }

   public static AliveStatus dead(DateTime when) {
      return new AliveStatus(when, false);
   }

   private AliveStatus(DateTime when, Boolean available) {
      this.when = when;
      this.available = available;
   }

   public void setWhen(DateTime when) {
      this.when = when;
   }

   public DateTime getWhen() {
      return when;
   }

   /**
    * True as soon as a timestamp is set, whatever the availability flag holds.
    */
   public Boolean isReady() {
      return when != null;
   }

   public void setAvailable(Boolean available) {
      this.available = available;
   }

   public Boolean getAvailable() {
      return available;
   }

   public Object getLOCK() {
      return LOCK;
   }
}
