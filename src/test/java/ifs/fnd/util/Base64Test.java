/*
 * Checks that Base64 round-trips bytes as strings and through streams: two bytes check padding
 * without line breaks, and 100 bytes check line splitting and decoding back.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class Base64Test {

   @Test
   void encodeAndDecode() throws Exception {
      Base64 b64 = new Base64();
      byte[] data = new byte[100];
      // i * 7 runs past 127, so the cast wraps and the data also holds negative byte values.
      for (int i = 0; i < data.length; i++)
         data[i] = (byte) (i * 7);

      assertEquals("AQI=", b64.encode(new byte[] {1, 2}, false));
      String lines = b64.encode(data, true);
      assertTrue(lines.contains("\r\n"), lines);
      assertArrayEquals(data, b64.decode(lines));

      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      b64.encode(new ByteArrayInputStream(data), encoded);
      ByteArrayOutputStream decoded = new ByteArrayOutputStream();
      b64.decode(new ByteArrayInputStream(encoded.toByteArray()), decoded);
      assertArrayEquals(data, decoded.toByteArray());
   }
}
