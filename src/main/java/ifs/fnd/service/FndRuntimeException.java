/*
 * Unchecked exception whose message is built by Str.formatMessage from a pattern and parameters,
 * optionally with a cause.
 */
package ifs.fnd.service;

import ifs.fnd.util.Str;

public class FndRuntimeException extends RuntimeException {
   public FndRuntimeException(Throwable cause) {
      super(cause);
   }

   public FndRuntimeException(String message, Object... param) {
      super(Str.formatMessage(message, param));
   }

   public FndRuntimeException(Throwable cause, String message, Object... param) {
      super(Str.formatMessage(message, param), cause);
   }
}
