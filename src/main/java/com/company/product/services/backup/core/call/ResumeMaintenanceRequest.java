/*
 * Adds nothing to StartMaintenanceRequest and inherits every flag and setter; only the class
 * differs.
 */
package com.company.product.services.backup.core.call;

public class ResumeMaintenanceRequest extends StartMaintenanceRequest {
}
