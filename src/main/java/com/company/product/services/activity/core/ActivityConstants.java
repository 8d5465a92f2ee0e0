/*
 * Holds the reasons an activity can be stopped: manually or by a switch.
 */
package com.company.product.services.activity.core;

public class ActivityConstants {

  public enum STOP_REASON {
    MANUAL,
    SWITCH
  }

}
