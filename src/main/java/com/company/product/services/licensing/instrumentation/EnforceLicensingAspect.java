/*
 * Runs before each method carrying the Licensed annotation and hands that annotation to the
 * licensing service. Any exception the check throws propagates and keeps the advised method from
 * running.
 */
package com.company.product.services.licensing.instrumentation;

import com.company.product.services.licensing.core.LicensingService;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class EnforceLicensingAspect
{
	@Autowired
	private LicensingService licensingService;

	@Before(value = "@annotation(com.company.product.services.licensing.instrumentation.Licensed) && @annotation(licensed)", argNames="licensed")
	public void enforce(Licensed licensed) throws Throwable
	{
		licensingService.assertCanDo(licensed);
	}
}
