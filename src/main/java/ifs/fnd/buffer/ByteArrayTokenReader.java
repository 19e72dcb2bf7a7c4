package ifs.fnd.buffer;

import ifs.fnd.service.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A helper used by InputStream classes to read a byte array and extract
 * primitives from it.
 */
public final class ByteArrayTokenReader
{
   private byte[] buf;
   private int pos;


   /**
    * Constructor.
    */
   public ByteArrayTokenReader( byte[] buf )
   {
      this.buf = buf;
      this.pos = 0;
   }

   /**
    * Get the next delimiter.
    * It is assumed that the next item in the input is a delimiter.
    *
    * @return Delimiter character.
    * @exception IOException thrown when I/O error has occured.
    * @exception BufferFormatException thrown when no delimiter was found.
    */
   public char getDelimiter() throws BufferFormatException, IOException
   {
      if (pos >= buf.length)
         throw new BufferFormatException.EndOfStreamException( "Expecting delimiter but found end-of-stream" );

      // Check the first byte
      byte ch = buf[pos++];
      if (isDelimiter( ch ))
         return (char) ch;
      throw new BufferFormatException( "Expecting delimiter but found character code " + ch );
   }

   /**
    * Get the next delimiter and assert that it matches the expected
    * delimiter.
    * It is assumed that the next item in the input is a match for the
    * specified delimiter.
    *
    * @param ch Expected delimiter to be matched for.
    * @exception IOException thrown when I/O error has occured.
    * @exception BufferFormatException thrown when no matching delimiter
    *            was found.
    */
   public void matchDelimiter( char ch ) throws BufferFormatException, IOException
   {
      char c = getDelimiter();
      if (c != ch)
         throw new BufferFormatException( "Expecting delimiter code " + (int) ch + " but found code " + (int) c );
   }

   /**
    * Get the next token.
    * A token is a sequence of characters that is NOT a <code>Delimiter</code>.
    *
    * @return Token
    * @exception IOException thrown when I/O error has occured.
    * @exception BufferFormatException thrown when the next item is not a token.
    */
   public String getToken() throws BufferFormatException, IOException
   {
      // Reads UTF-8 bytes up to, but not including, the next delimiter byte, which stays
      // unconsumed. If no delimiter follows, it throws end-of-stream and pos is left unchanged.
      for (int i = pos; i < buf.length; i++)
      {
         if (isDelimiter( buf[i] ))
         {
            try
            {
               String token = new String( buf, pos, i - pos, "UTF8" );
               pos = i;
               return token;
            }
            catch (UnsupportedEncodingException e)
            {
               throw new BufferFormatException( e.toString() );
            }
         }
      }
      throw new BufferFormatException.EndOfStreamException( "Expecting token but found end-of-stream" );
   }


   /**
    * Get an UTF8 String. String is prefixed by a variable length item containing
    * the byte length of the String data.
    *
    * @return Token
    * @exception BufferFormatException thrown when the next item is not a token.
    */
   public String getPrefixedToken() throws BufferFormatException
   {
      if (pos >= buf.length)
         throw new BufferFormatException.EndOfStreamException( "Expecting binary token but found end-of-stream" );
      try
      {
         // The length prefix is variable size: pos advances by getPrefixSize of the value read.
         // The length is then checked against the remaining bytes before decoding.
         int tokenLen = getStringLengthPrefix();
         if (buf.length - pos < tokenLen)
            throw new BufferFormatException.EndOfStreamException( "Expecting length prefixed token data but found end-of-stream" );
         String token = new String( buf, pos, tokenLen, "UTF-8" );
         pos += tokenLen;
         return token;
      }
      catch (UnsupportedEncodingException ex)
      {
         throw new BufferFormatException( ex );
      }
   }

   private int getStringLengthPrefix()
   {
      int prefixVal = BufferUtil.readLengthPrefix( buf, pos );
      pos += BufferUtil.getPrefixSize( prefixVal );
      return prefixVal;
   }
   

   /**
    * Get the next binary token.
    * A binary token is a sequence of characters that start with the bang (!)
    * character, followed by a 4-byte signed integer token length, followed by
    * the token itself with the specified length.
    *
    * A binary token would look like this:
    *
    *  !<i>32-bit signed length</i><i>containing the input data</i>
    *
    * If the first character of the input is NOT the bang character,
    * this is a regular token and will be returned the same way as
    * described for the getToken() method.
    *
    * @return Token
    * @exception IOException thrown when I/O error has occured.
    * @exception BufferFormatException thrown when the next item is not a token.
    */
   public String getBinaryToken() throws BufferFormatException, IOException
   {
      if (pos >= buf.length)
      {
         throw new BufferFormatException.EndOfStreamException( "Expecting binary token but found end-of-stream" );
      }

      if (buf[pos] == '!')
      {
         pos++;
         // Layout is '!', a 4-byte big-endian length, then raw bytes, which are returned as Base64
         // text. For bytes 00 00 01 02 the length is 258.
         if (buf.length - pos < 4)
            throw new BufferFormatException.EndOfStreamException( "Expecting binary token length but found end-of-stream" );
         int tokenLen = toInt( buf, pos );
         pos += 4;
         if (tokenLen < 0)
            throw new BufferFormatException( "Invalid binary token length " + tokenLen );
         if (buf.length - pos < tokenLen)
            throw new BufferFormatException.EndOfStreamException( "Expecting binary token data but found end-of-stream" );
         byte[] token = new byte[tokenLen];
         System.arraycopy( buf, pos, token, 0, tokenLen );
         pos += tokenLen;
         try
         {
            return Util.toBase64Text( token );
         }
         catch (IOException e)
         {
            throw new BufferFormatException( e.toString() );
         }
      }
      else
         return getToken();
   }

   /**
    * Delimiters are byte values 14-28, including the count (17), invalid value (18) and action
    * (28) markers of ExtendedBufferFormatter; these bytes therefore cannot appear inside a plain
    * token.
    */
   private boolean isDelimiter( int ch )
   {
      switch (ch)
      {
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
            return true;
      }
      return false;
   }

   private static int toInt( byte[] b, int index )
   {
      // Each byte is masked with 0xff so that sign extension does not corrupt the higher bytes.
      return ((b[index] & 0xff) << 24) +
         ((b[index + 1] & 0xff) << 16) +
         ((b[index + 2] & 0xff) << 8) +
         (b[index + 3] & 0xff);
   }

   /**
    * Query the number of bytes that has <b>not</b> been consumed.
    */
   public int getUnconsumedByteCount()
   {
      return buf.length - pos;
   }

}
