/*
 * Abstract closure whose subclass supplies execute(), which returns a value. The runAs methods
 * wrap that execute() call in the same tenant and system-user swap as ClosureRunner and restore
 * the previous tenant and Authentication in finally. The caller chooses the result type T, and the
 * unchecked cast means a wrong choice fails only where the caller uses the value. The NoException
 * variants log any Throwable at ERROR and return null.
 */
package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.closure.ExecuteAndReturnExceptionClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.core.AlerterImpl;

import org.apache.logging.log4j.Level;
import org.springframework.security.core.Authentication;

public abstract class RunAsClosure implements ExecuteAndReturnExceptionClosure<Exception> {

	/**
	 * A null result is ambiguous: it comes either from a caught failure or from execute()
	 * returning null.
	 */
	public <T> T runAsNoException(String tid) { try { return this.<T>runAs(tid); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); return null; }}
	public <T> T runAsSystemNoException(String tid) { try { return this.<T>runAsSystem(tid); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); return null; }}
	public <T> T runAsSystemNoException() { try { return this.<T>runAsSystem(); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); return null; }}
	public <T> T runAsMasterSystemNoException() { try { return this.<T>runAsMasterSystem(); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); return null; }}
	public <T> T runAsMasterNoException() { try { return this.<T>runAsMaster(); } catch (Throwable throwable) { AlerterImpl.logExceptionStatic(Level.ERROR, throwable); return (T) null; }}	
	
	public <T> T runAs(String tid) throws Exception {
		String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		try {
			MultitenancyInfoService.setTenantIdentifier(tid);
			// The cast is unchecked because of erasure, so no ClassCastException is raised inside
			// this method.
			return (T)this.execute();
		} finally {
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
		}
	}

	/**
	 * The tenant is switched before impersonation; the finally block restores both even if
	 * execute() throws.
	 */
	public <T> T runAsSystem(String tid) throws Exception {
		String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
		try {
			MultitenancyInfoService.setTenantIdentifier(tid);
			AuthenticationService.impersonateSystemUser();
			return (T)this.execute();
		} finally {
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
			AuthenticationInfoService.setCurrentAuth(oldAuth);
		}
	}
	
	/**
	 * Keeps the current tenant and swaps only the Authentication.
	 */
	public <T> T runAsSystem() throws Exception {
		Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();
		try {
			AuthenticationService.impersonateSystemUser();
			return (T)this.execute();
		} finally {
			AuthenticationInfoService.setCurrentAuth(oldAuth);
		}
	}	
	
	public <T> T runAsMasterSystem() throws Exception {
		// Delegates with the literal tenant "0"; the result passes through unchanged.
		return this.runAsSystem("0");
	}
	
	public <T> T runAsMaster() throws Exception {
		return this.runAs("0");
	}	
}
