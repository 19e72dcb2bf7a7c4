/*
 * Checks that the text written to StandardTokenWriter reaches the stream after flush, and that
 * getCount counts the characters written.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class StandardTokenWriterTest {

   @Test
   void flushSendsTheTextToTheStream() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StandardTokenWriter writer = new StandardTokenWriter(out);
      writer.write("NAME");
      writer.write('\u0015');
      writer.flush();
      assertEquals("NAME\u0015", out.toString("ISO-8859-1"));
      // The four characters of NAME plus the one marker give 5.
      assertEquals(5, writer.getCount());
   }
}
