/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.company.product.services.licensing.license.exceptions;

public class MtLicenseProhibitedException extends Exception {
}
