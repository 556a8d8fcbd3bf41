/*
 * Checked exception carrying a message and an integer code, which stays 0 with the message-only
 * constructor.
 */
package com.priraro.hummingbird.utils;

public class ErrorCodeException extends Exception {

  private int code;

  public ErrorCodeException(String s, int code) {
    super(s);
    this.code = code;
  }

  @Override
  public String getMessage() {
    return super.getMessage();
  }

  public ErrorCodeException(String s) {
    super(s);
  }

}
