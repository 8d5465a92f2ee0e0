package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * Checked exception with no extra state, so callers tell this case apart by its type alone. The
 * no-argument constructor leaves both message and cause null, so logging must not rely on
 * getMessage(). It is the only exception here that also offers the four-argument Throwable
 * constructor.
 */
public class NoAgentDetectedException extends Exception {

  /**
   * Constructs a new exception with {@code null} as its detail message. The cause is not
   * initialized, and may subsequently be initialized by a call to {@link #initCause}.
   */
  public NoAgentDetectedException() {}

  /**
   * Constructs a new exception with the specified detail message. The cause is not initialized, and
   * may subsequently be initialized by a call to {@link #initCause}.
   *
   * @param message the detail message. The detail message is saved for later retrieval
   */
  public NoAgentDetectedException(String message) {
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
  public NoAgentDetectedException(String message, Throwable cause) {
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
  public NoAgentDetectedException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs a new exception with the specified detail message, cause, suppression enabled or
   * disabled, and writable stack trace enabled or disabled.
   *
   * @param message the detail message.
   * @param cause the cause. (A {@code null} value is permitted, and indicates that the cause is
   *     nonexistent or unknown.)
   * @param enableSuppression whether or not suppression is enabled or disabled
   * @param writableStackTrace whether or not the stack trace should be writable
   */
  public NoAgentDetectedException(
      String message,
      Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    // With writableStackTrace false no stack trace is captured, which makes the instance cheap to
    // create. With enableSuppression false, addSuppressed has no effect and getSuppressed stays
    // empty.
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
