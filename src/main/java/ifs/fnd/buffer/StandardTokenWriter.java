/*
 * Sends tokens and single delimiter characters either to a Writer or OutputStream or, with the int
 * and no-argument constructors, to an in-memory AutoString, keeping a running count of characters
 * written. getBuffer works only in the in-memory mode. writePrefixedToken writes the value's UTF-8
 * byte length through BufferUtil ahead of the value, which is the length
 * StandardTokenReader.getPrefixedToken expects.
 */
package ifs.fnd.buffer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class StandardTokenWriter
{
   private Writer      writer;
   private AutoString auto;

   /**
    * Counts chars (String.length) plus the characters BufferUtil reports for length prefixes, not
    * encoded bytes.
    */
   private int         count;

   public StandardTokenWriter( OutputStream output )
   {
      // Uses the platform default charset, unlike the formatter, which wraps its streams in UTF-8
      // itself.
      writer = new BufferedWriter( new OutputStreamWriter( output ) );
   }

   public StandardTokenWriter( Writer output )
   {
      writer = output;
   }

   public StandardTokenWriter( int initialSize )
   {
      auto = new AutoString( initialSize );
   }

   public StandardTokenWriter()
   {
      this( 1024 );
   }

   public void write( String token ) throws IOException
   {
      if ( writer != null )
         writer.write( token );
      else
         auto.append( token );
      count += token.length();
   }

   public void write( char delimiter ) throws IOException
   {
      if ( writer != null )
         writer.write( delimiter );
      else
         auto.append( delimiter );
      count++;
   }

   /**
    * Sends the text written so far on to the Writer or OutputStream given.
    */
   public void flush() throws IOException
   {
      if ( writer != null )
         writer.flush();
   }

   public String getBuffer()
   {
      if ( auto == null )
         throw new RuntimeException( "The string buffer is not used by this instance" );
      return auto.toString();
   }

   public int getCount()
   {
      return count;
   }

   public void writePrefixedToken( String value ) throws IOException
   {
      // The prefix holds UTF-8 bytes, not chars; for example, "é" is one char but its prefix holds
      // 2.
      int len = UTF8ByteCounter.count( value );
      if ( writer != null )
         count += BufferUtil.writeLengthPrefix( writer, len );
      else
         count += BufferUtil.writeLengthPrefix( auto, len );
      write( value );
   }
}
