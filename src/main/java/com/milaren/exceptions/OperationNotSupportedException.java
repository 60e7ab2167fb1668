/*
 * Unchecked exception whose no-argument constructor uses the class name string as its message.
 */
package com.milaren.exceptions;

public class OperationNotSupportedException extends RuntimeException {

  private static final String TITLE = "OperationNotSupportedException";

  public OperationNotSupportedException(String message) {
    super(message);
  }

  public OperationNotSupportedException() {
    super(TITLE);
  }

}
