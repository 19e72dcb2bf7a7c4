/*
 * Checks that BinaryBufferFormatter turns a byte stream of one-byte markers and UTF-8 tokens into
 * a StandardBuffer, and that it rejects streams with bytes left over or with too few bytes. The
 * bytes helper builds every input, and ExtendedBufferFormatterTest reuses it together with
 * RAW_TWO_BYTES.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class BinaryBufferFormatterTest {

   /** Builds bytes from chars (markers) and strings (UTF-8 tokens). */
   static byte[] bytes(Object... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Object part : parts) {
         if (part instanceof Character)
            out.write((Character) part);
         else if (part instanceof byte[])
            out.writeBytes((byte[]) part);
         else
            out.writeBytes(part.toString().getBytes(StandardCharsets.UTF_8));
      }
      return out.toByteArray();
   }

   static final byte[] RAW_TWO_BYTES = {'!', 0, 0, 0, 2, 1, 2};

   @Test
   void parsesHeaderRawBinaryAndPlainItems() throws Exception {
      byte[] data = bytes('\u001b', '\u0019', "HEAD",
         '\u0018', "BIN", '\u0017', "R", '\u0015', RAW_TWO_BYTES,
         '\u0018', "TXT", '\u0015', "!ok \u00e5",
         '\u0018', "SUB", '\u001b', '\u0018', "X", '\u0014', '\u001a',
         '\u0018', "LP", '\u0017', "LPT", '\u0015', new byte[] {3}, "a\u0015b",
         '\u001a');
      Buffer buf = new StandardBuffer();
      new BinaryBufferFormatter().parse(data, buf);

      assertEquals("HEAD", buf.getHeader());
      // Raw data comes back as Base64 text, unlike ExtendedBufferFormatter, which gives a
      // placeholder.
      assertEquals("AQI=", buf.getString("BIN"));
      assertEquals("!ok \u00e5", buf.getString("TXT"));
      assertEquals(null, buf.findItem("SUB/X").getValue());
      assertEquals("a\u0015b", buf.getString("LP"));
   }

   @Test
   void trailingAndMissingBytesAreRejected() {
      BinaryBufferFormatter fmt = new BinaryBufferFormatter();
      BufferFormatException e = assertThrows(BufferFormatException.class,
         () -> fmt.parse(bytes('\u001b', '\u0018', "A", '\u0015', "x", '\u001a', '\u0018'), new StandardBuffer()));
      // The first input is complete before its last marker byte, and that byte is the one left
      // unconsumed.
      assertTrue(e.getMessage().contains("Unconsumed 1 bytes"), e.getMessage());
      assertThrows(BufferFormatException.EndOfStreamException.class,
         () -> fmt.parse(bytes('\u001b', '\u0018', "A", '\u0017', "R", '\u0015', "!", new byte[] {0, 0, 0, 9, 1}), new StandardBuffer()));
      // Here the first byte after the raw type has its top bit set, and the parser must reject the
      // input with a plain BufferFormatException.
      assertThrows(BufferFormatException.class,
         () -> fmt.parse(bytes('\u001b', '\u0018', "A", '\u0017', "R", '\u0015', "!", new byte[] {(byte) 0x80, 0, 0, 0, 1}), new StandardBuffer()));
   }
}
