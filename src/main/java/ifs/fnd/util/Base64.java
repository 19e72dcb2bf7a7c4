package ifs.fnd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements conversions of Base64-encoded data.
 */
public class Base64
{
   /**
    * close() is a no-op so that closing the encoder wrapper writes the final padding without
    * closing the caller's stream.
    */
   private static final class Base64OutputStream extends OutputStream
   {
      private final OutputStream os;

      private Base64OutputStream(OutputStream os)
      {
         this.os = os;
      }

      @Override
      public void write(int b) throws IOException
      {
         os.write(b);
      }

      @Override
      public void write(byte[] b) throws IOException
      {
         os.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
         os.write(b, off, len);
      }

      @Override
      public void flush() throws IOException
      {
         os.flush();
      }

      @Override
      public void close()
      {
         // Does not close the wrapped stream; it stays open for the caller.
      }
   }
   
   /**
    * Converts the contents of the input stream to an encoded byte stream.
    * Newlines are inserted every 76 characters of output.
    * @param in binary input
    * @param out encoded output
    */
   public void encode(InputStream in, OutputStream out) throws IOException
   {
      encode(in, out, true);
   }

   /**
    * Converts the contents of the input stream to an encoded byte stream.
    * @param in binary input
    * @param out encoded output
    * @param newLines write a newline (\r\n) every 76 characters of output.
    */
   public void encode(InputStream in, OutputStream out, boolean newLines) throws IOException
   {
      java.util.Base64.Encoder encoder;
      // MIME encoding breaks lines at 76 characters with CRLF; the basic encoder writes one
      // unbroken line.
      if (newLines)
         encoder = java.util.Base64.getMimeEncoder();
      else
         encoder = java.util.Base64.getEncoder();

      // Closing the wrapper is needed to flush the last partial group and its padding, e.g. 4
      // input bytes still pending give "xxxxxx==" only at close.
      try (OutputStream wrappedOut = encoder.wrap(new Base64OutputStream(out)))
      {
         IoUtil.copy(in, wrappedOut);
      }
   }

   /**
    * Converts the passed-in byte array to encoded data.
    * @param data
    * @param newLines write a newline (\r\n) every 76 characters of output.    
    */
   public String encode(byte[] data, boolean newLines)
   {
      java.util.Base64.Encoder encoder;
      if (newLines)
         encoder = java.util.Base64.getMimeEncoder();
      else
         encoder = java.util.Base64.getEncoder();

      return encoder.encodeToString(data);
   }

   /**
    * Converts the contents of the encoded input stream to a decoded byte stream.
    * @param in encoded input
    * @param out binary output
    */
   public void decode(InputStream in, OutputStream out) throws IOException
   {
      // The MIME decoder skips line breaks and other non-alphabet characters, so output from
      // either encode mode decodes.
      java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
      InputStream wrappedIn = decoder.wrap(in);
      try
      {
         IoUtil.copy(wrappedIn, out);
      }
      catch (IllegalArgumentException e)
      {
         // Malformed input surfaces as IllegalArgumentException from the JDK decoder and is
         // rethrown as IOException to keep one checked error type.
         throw new IOException(e);
      }
   }

   /**
    * Decodes the contents of the encoded input stream to a UTF-8 string.
    * @param in encoded input
    * @return decoded text
    */
   public String decode(InputStream in) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      decode(in, out);
      // The decoded bytes are assumed to be UTF-8; other encodings will decode into the wrong
      // characters.
      return new String(out.toByteArray(), "UTF-8");
   }

   /**
    * Converts an entire Base64 encoded string to a Base64 decoded array.
    * This is to be used by methods that have all encoded data available in memory and do not need partial decoding.
    * @param b64
    * @return binary decoded Base64 input
    */
   public byte[] decode(String b64) throws IOException
   {
      java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
      try
      {
         return decoder.decode(b64);
      }
      catch (IllegalArgumentException e)
      {
         throw new IOException(e);
      }
   }
}
