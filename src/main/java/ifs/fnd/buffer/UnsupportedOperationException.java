package ifs.fnd.buffer;

/**
 *
 * Custom made RuntimeException class to indicate the operation
 * being performed is unsupported.
 *
 *
 */
public class UnsupportedOperationException extends RuntimeException
{
  /**
   * Unchecked; it shares a name with java.lang's exception, so imports decide which one is meant.
   */
  public UnsupportedOperationException(String msg)
  {
    super(msg);
  }
}
