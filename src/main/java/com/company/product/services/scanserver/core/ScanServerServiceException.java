/*
 * A service exception that can carry a REASON from ScanServerServiceConstants besides a message
 * and a cause. getReason returns null for every constructor that takes no REASON.
 */
package com.company.product.services.scanserver.core;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.scanserver.ScanServerServiceConstants.REASON;

/**
 * Scan Server service exception
 */
public class ScanServerServiceException extends GenericServiceException {
  
  private REASON reason = null;
  
  public ScanServerServiceException() {
    super();
  }
  
  public ScanServerServiceException( String message ) {
    super( message );
  }
  
  public ScanServerServiceException( Throwable cause ) {
    // The cast to REASON selects the (Throwable, REASON) overload, which leaves the reason null.
    this( cause, (REASON) null );
  }
  
  public ScanServerServiceException( String message, Throwable cause ) {
    super( message, cause );
  }
  
  public ScanServerServiceException( REASON reason ) {
    // The message is the reason's description through String.valueOf, so a null description
    // becomes "null". A null reason throws NullPointerException here.
    super( String.valueOf( reason.getDescription() ) );
    this.reason = reason;
  }
  
  public ScanServerServiceException( Throwable cause, REASON reason ) {
    super( cause );
    this.reason = reason;
  }
  
  public ScanServerServiceException( String message, REASON reason ) {
    super( message );
    this.reason = reason;
  }
  
  public REASON getReason() {
    return reason;
  }
  
  @Override
  public String toString() {
    // Only the reason appears in this text, not the message or the cause.
    return "ScanServerServiceException(reason=" + this.getReason() + ")";
  }
}
