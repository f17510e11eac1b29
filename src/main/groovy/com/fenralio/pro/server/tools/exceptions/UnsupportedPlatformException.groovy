/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.fenralio.pro.server.tools.exceptions

class UnsupportedPlatformException extends Exception {
  UnsupportedPlatformException(String message) {
    super(message)
  }
}
