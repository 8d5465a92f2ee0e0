/*
 * Exposes two entity id checks under the bean name sec, each passing its argument directly to the
 * matching ValidationUtils method.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.ValidationUtils;

import org.springframework.stereotype.Service;

@Service("sec")
public class SecurityCheckService {

	public boolean isValidId(final Identifiable entity) {
		return ValidationUtils.isValidId(entity);
	}

	public boolean isNullOrValidId(final Identifiable entity) {
		return ValidationUtils.isNullOrValidId(entity);
	}
}
