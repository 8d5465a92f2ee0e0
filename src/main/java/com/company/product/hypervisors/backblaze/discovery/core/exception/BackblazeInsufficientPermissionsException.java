/*
 * Adds nothing to GenericServiceException and declares no constructor, so it is built only through
 * the implicit no-argument one.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class BackblazeInsufficientPermissionsException extends GenericServiceException {
}
