package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * Checked exception with no extra state, so callers tell this case apart by its type alone. The
 * no-argument constructor leaves both message and cause null, so logging must not rely on
 * getMessage(). It extends Exception directly and is not a subtype of the other discovery
 * exceptions here.
 */
public class DifferentPhysicalMachineException extends Exception {

  /**
   * Constructs a new exception with {@code null} as its detail message. The cause is not
   * initialized, and may subsequently be initialized by a call to {@link #initCause}.
   */
  public DifferentPhysicalMachineException() {}

  /**
   * Constructs a new exception with the specified detail message. The cause is not initialized, and
   * may subsequently be initialized by a call to {@link #initCause}.
   *
   * @param message the detail message. The detail message is saved for later retrieval
   */
  public DifferentPhysicalMachineException(String message) {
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
  public DifferentPhysicalMachineException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new exception with the specified cause and a detail message of {@code
   * (cause==null ? null : cause.toString())} (which typically contains the class and detail
   * message of {@code cause}). This constructor is useful for exceptions that are little more than
   * wrappers for other throwables (for example, {@link PrivilegedActionException}).
   *
   * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method).
   *     (A {@code null} value is permitted, and indicates that the cause is nonexistent or
   *     unknown.)
   */
  public DifferentPhysicalMachineException(Throwable cause) {
    super(cause);
  }
}
