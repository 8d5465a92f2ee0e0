package com.company.product.hypervisors.vmware.discovery.core.operations;

//this exception is thrown from persist operation
//is used to notify the process that one of the items was invalid
//this to redo the discovery ignores the original item and iterates further
public class InvalidItemDetected extends Exception {

  /**
   * With no message, getMessage() returns null.
   */
  public InvalidItemDetected() {
  }

  public InvalidItemDetected(String s) {
    super(s);
  }

  public InvalidItemDetected(String s, Throwable throwable) {
    super(s, throwable);
  }

  public InvalidItemDetected(Throwable throwable) {
    super(throwable);
  }
}
