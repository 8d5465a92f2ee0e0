/*
 * Abstract closure whose subclass supplies execute(), which returns nothing. The runAs methods
 * temporarily replace the tenant, impersonate the system user, or both, then restore the saved
 * tenant and Authentication in finally. The master variants fix the tenant to the literal "0". The
 * NoException variants log any Throwable at ERROR through AlerterImpl and return normally.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.closure.ExecuteExceptionClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.core.AlerterImpl;

import org.apache.logging.log4j.Level;
import org.springframework.security.core.Authentication;

public abstract class RunAsClosureNoReturn implements ExecuteExceptionClosure<Exception> {

	/**
	 * Any failure, including Errors, is logged and swallowed, so the caller cannot tell whether
	 * execute() completed.
	 */
	public void runAsNoException(String tid) { try { this.runAs(tid); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public void runAsSystemNoException(String tid) { try { this.runAsSystem(tid); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public void runAsSystemNoException() { try { this.runAsSystem(); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public void runAsMasterSystemNoException() { try { this.runAsMasterSystem(); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}
	public void runAsMasterNoException() { try { this.runAsMaster(); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); }}	
	
	public void runAs(String tid) throws Exception {
		// Saved with the EvenIfEmpty getter so the matching setter in finally restores an empty
		// tenant as well.
		String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		try {
			MultitenancyInfoService.setTenantIdentifier(tid);
			this.execute();
		} finally {
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
		}
	}

	/**
	 * The order is tenant first, then impersonation; both are undone in finally even when
	 * execute() throws.
	 */
	public void runAsSystem(String tid) throws Exception {
		String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
		try {
			MultitenancyInfoService.setTenantIdentifier(tid);
			AuthenticationService.impersonateSystemUser();
			this.execute();
		} finally {
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
			AuthenticationInfoService.setCurrentAuth(oldAuth);
		}
	}
	
	/**
	 * The tenant is untouched; only the Authentication is replaced and put back.
	 */
	public void runAsSystem() throws Exception {
		Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
		try {
			AuthenticationService.impersonateSystemUser();
			this.execute();
		} finally {
			AuthenticationInfoService.setCurrentAuth(oldAuth);
		}
	}	
	
	public void runAsMasterSystem() throws Exception {
		// Delegates with the literal tenant "0".
		this.runAsSystem("0");
	}
	
	public void runAsMaster() throws Exception {
		this.runAs("0");
	}	
}
