/*
 * Static helpers that run an ExecuteClosure with the tenant replaced, the system user
 * impersonated, or both. Each helper saves the previous tenant and Authentication first and
 * restores them in a finally block, so nested calls unwind in order. The master variants just pass
 * the literal tenant "0" to runAs and runAsSystem. The NoException variants log any Throwable at
 * ERROR through AlerterImpl and swallow it.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.core.AlerterImpl;

import org.apache.logging.log4j.Level;
import org.springframework.security.core.Authentication;

public final class ClosureRunner {
	
	/**
	 * Catches Throwable, including Errors, logs it at ERROR and returns normally, so callers
	 * cannot detect failure.
	 */
	public static void runAsNoException(ExecuteClosure closure, String tid) { try { runAs(closure, tid); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public static void runAsSystemNoException(ExecuteClosure closure, String tid) { try { runAsSystem(closure, tid); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public static void runAsSystemNoException(ExecuteClosure closure) { try { runAsSystem(closure); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}	
	public static void runAsMasterSystemNoException(ExecuteClosure closure) { try { runAsMasterSystem(closure); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public static void runAsMasterNoException(ExecuteClosure closure) { try { runAsMaster(closure); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}	
	
	public static void runAs(ExecuteClosure closure, String tid) throws Exception {
		// Read through the EvenIfEmpty variant so that the matching setter in finally puts back
		// exactly what was there, including an empty value.
		String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		try {
			MultitenancyInfoService.setTenantIdentifier(tid);
			closure.execute();
		} finally {
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
		}
	}

	/**
	 * The tenant is set before impersonation, and both are restored even if either step or the
	 * closure throws.
	 */
	public static void runAsSystem(ExecuteClosure closure, String tid) throws Exception {
		String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
		try {
			MultitenancyInfoService.setTenantIdentifier(tid);
			AuthenticationService.impersonateSystemUser();
			closure.execute();
		} finally {
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
			AuthenticationInfoService.setCurrentAuth(oldAuth);
		}
	}
	
	/**
	 * Leaves the tenant unchanged and swaps only the Authentication.
	 */
	public static void runAsSystem(ExecuteClosure closure) throws Exception {
		Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
		try {
			AuthenticationService.impersonateSystemUser();
			closure.execute();
		} finally {
			AuthenticationInfoService.setCurrentAuth(oldAuth);
		}
	}	
	
	public static void runAsMasterSystem(ExecuteClosure closure) throws Exception {
		ClosureRunner.runAsSystem(closure, "0");
	}
	
	public static void runAsMaster(ExecuteClosure closure) throws Exception {
		ClosureRunner.runAs(closure, "0");
	}
}
