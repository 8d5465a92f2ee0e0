package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * Checked exception, so a method that throws it must declare it and callers must catch or rethrow
 * it. It carries no extra fields: the condition is signalled by the type alone, with an optional
 * message and cause. It shares no supertype below Exception with
 * AboveSupportedServerVersionException, so handling both needs two catch clauses or a multi-catch.
 */
public class BelowSupportedServerVersionException extends Exception {

  /**
   * Constructs a new exception with {@code null} as its detail message. The cause is not
   * initialized, and may subsequently be initialized by a call to {@link #initCause}.
   */
  public BelowSupportedServerVersionException() {}

  /**
   * Constructs a new exception with the specified detail message. The cause is not initialized, and
   * may subsequently be initialized by a call to {@link #initCause}.
   *
   * @param message the detail message. The detail message is saved for later retrieval
   */
  public BelowSupportedServerVersionException(String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified detail message and cause. <br>
   * Note that the detail message associated with {@code cause} is not automatically incorporated
   * into this exception's detail message. <br>
   *
   * @param message the detail message (which is saved for later retrieval by the {@link
   *     #getMessage()} method).
   * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
   *     (A {@code null} value is permitted, and indicates that the cause is nonexistent or
   *     unknown.)
   */
  public BelowSupportedServerVersionException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new exception with the specified cause and a detail message of {@code
   * (cause==null ? null : cause.toString())} (which typically contains the class and detail
   * message of {@code cause}). This constructor is useful for exceptions that are little more than
   * wrappers for other throwables (for example, {@link java.security.PrivilegedActionException}).
   *
   * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
   *     (A {@code null} value is permitted, and indicates that the cause is nonexistent or
   *     unknown.)
   */
  public BelowSupportedServerVersionException(Throwable cause) {
    super(cause);
  }
}
