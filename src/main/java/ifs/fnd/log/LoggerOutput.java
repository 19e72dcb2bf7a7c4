/*
 * Sink that receives each piece of output as one string.
 */
package ifs.fnd.log;

public interface LoggerOutput
{
   public void put( String str );
}
