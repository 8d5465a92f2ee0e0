package com.company.product.services.licensing.instrumentation;

import com.company.product.api.licensing.LicensingConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * Runtime retention lets the aspect bind this annotation instance and hand it to the licensing
 * check.
 */
@Target({ElementType.METHOD,  ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Order(Ordered.HIGHEST_PRECEDENCE)
public @interface Licensed
{
	/**
	 * Which feature to check
	 * @return feature to be checked
	 */
	LicensingConstants.PROPERTY[] property();

	/**
	 * Value to be checked to enforce licensing
	 * @return boolean value
	 */
	boolean[] value();
}
