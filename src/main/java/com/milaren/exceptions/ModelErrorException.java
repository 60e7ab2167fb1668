/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package com.milaren.exceptions;

public class ModelErrorException extends RuntimeException {

  public ModelErrorException(String message) {
    super(message);
  }

  public ModelErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
