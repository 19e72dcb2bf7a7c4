/*
 * Package-private IOException subtype with only a no-argument constructor, carrying no message.
 */
package ifs.fnd.util;

import java.io.IOException;

class EndOfStreamException extends IOException
{
   public EndOfStreamException() {}
}
