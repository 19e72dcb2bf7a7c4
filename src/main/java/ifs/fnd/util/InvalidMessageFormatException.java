package ifs.fnd.util;

/**
 * Exception thrown when a message template is not on a valid format.
 */

public class InvalidMessageFormatException extends Exception
{
   /**
    * Checked exception; callers must handle it or declare it.
    */
   public InvalidMessageFormatException(String msg)
   {
      super(msg);
   }
}
