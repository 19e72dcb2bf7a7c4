package ifs.fnd.buffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Splits the stream into single-character delimiters and the tokens between them, holding back one
 * delimiter that ends a token.
 */
public class StandardTokenReader
{
   private static final char NULL_CHAR = 0;
   private Reader        input;
   StringBuilder sb = new StringBuilder( 1024 );
   private char          delimiter;

   public StandardTokenReader( InputStream input )
   {
      this.input = new BufferedReader( new InputStreamReader( input ) );
   }

   public StandardTokenReader( Reader input )
   {
      this.input = input;
   }


   /**
    * Consumes and returns the next delimiter character in the stream or pushed back character. If a token is found
    * instead, throws an exception.
    */

   public char getDelimiter() throws BufferFormatException, IOException
   {
      // A NUL character stands for no delimiter held back.
      if ( delimiter == NULL_CHAR )
      {
         int ch = input.read();
         if ( isDelimiter( ch ) )
            return (char) ch;
         else if ( ch == -1 )
            throw new BufferFormatException( "Expecting delimiter but found end-of-stream" );
         else
            throw new BufferFormatException( "Expecting delimiter but found character code " + ch );
      }
      char d = delimiter;
      delimiter = NULL_CHAR;
      return d;
   }

   /**
    * Consumes and returns the next token in the stream. It is an exception to have any pushed-back delimiter character
    * not yet consumed.
    */

   public String getToken() throws BufferFormatException, IOException
   {
      if ( delimiter != NULL_CHAR )
         throw new BufferFormatException( "Expecting token but found delimiter code " + (int) delimiter );
      sb.setLength( 0 );
      while ( true )
      {
         int ch = input.read();
         // End of stream ends a non-empty token; an empty one is an error.
         if ( ch == -1 )
         {
            if ( sb.length() == 0 )
               throw new BufferFormatException( "Unexpected end of stream" );
            return sb.toString();
         }
         else if ( isDelimiter( ch ) )
         {
            delimiter = (char) ch;
            return sb.toString();
         }
         else
         {
            sb.append( (char) ch );
         }
      }
   }

   /**
    * Consumes the next delimiter and throws an exception if it differs from the character specified.
    */

   public void matchDelimiter( char ch ) throws BufferFormatException, IOException
   {
      char c = getDelimiter();
      if ( c != ch )
         throw new BufferFormatException( "Expecting delimiter code " + (int) ch + " but found code " + (int) c );
   }

   /**
    * Reads and returns a length-prefixed string from the stream.
    *
    * @return the String
    * @throws IOException
    * @throws BufferFormatException
    */
   public String getPrefixedToken() throws IOException, BufferFormatException
   {
      int len = BufferUtil.readLengthPrefix( input );
      return getToken( len );
   }
   
   /**
    * Read a String with the specified length (in bytes, not characters).
    * 
    * @param byteLength
    *           - the specified length in bytes
    * @return the String
    * @throws IOException
    * @throws BufferFormatException
    */
   private String getToken( int byteLength ) throws IOException, BufferFormatException
   {
      // Reads chars until their UTF-8 size reaches byteLength; a multi-byte char can push it past
      // the length without an error.
      sb.setLength( 0 );
      UTF8ByteCounter counter = new UTF8ByteCounter( UTF8ByteCounter.Type.INPUT_STREAM );
      while ( counter.getCount() < byteLength )
      {
         int ch = input.read();
         if ( ch < 0 )
            throw new BufferFormatException( "Unexpected end of buffer" );
         // The INPUT_STREAM counting type charges 3 bytes for a lone surrogate.
         counter.consume( (char) ch );
         sb.append( (char) ch );
      }

      return sb.toString();
   }

   // *********************** Protected Methods **************************

   protected boolean isDelimiter( int ch )
   {
      switch ( (char) ch )
      {
      case StandardBufferFormatter.BEGIN_BUFFER_MARKER:
      case StandardBufferFormatter.END_BUFFER_MARKER:
      case StandardBufferFormatter.HEAD_MARKER:
      case StandardBufferFormatter.NAME_MARKER:
      case StandardBufferFormatter.TYPE_MARKER:
      case StandardBufferFormatter.STATUS_MARKER:
      case StandardBufferFormatter.VALUE_MARKER:
      case StandardBufferFormatter.NULL_VALUE_MARKER:
      case StandardBufferFormatter.NO_VALUE_MARKER:
      case StandardBufferFormatter.CHANGED_VALUE_MARKER:
      case StandardBufferFormatter.UNCHANGED_VALUE_MARKER:
      case StandardBufferFormatter.IDENTITY_MARKER:
         return true;
      }
      return false;
   }

}
