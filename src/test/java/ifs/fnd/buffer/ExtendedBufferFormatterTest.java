/*
 * Checks that ExtendedBufferFormatter reads more markers than the binary format. An action is
 * joined to the type with '@', an invalid value is joined to the status with '&', and a count
 * appears in the status after '#'.
 */
package ifs.fnd.buffer;

import static ifs.fnd.buffer.BinaryBufferFormatterTest.RAW_TWO_BYTES;
import static ifs.fnd.buffer.BinaryBufferFormatterTest.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExtendedBufferFormatterTest {

   @Test
   void parsesActionInvalidValueAndCountMarkers() throws Exception {
      byte[] data = bytes('\u001b',
         '\u0018', "A", '\u0017', "T", '\u001c', "MODIFY", '\u0015', "v",
         '\u0018', "B", '\u0016', "M", '\u0012', "bad",
         '\u0018', "C", '\u0011', "5",
         '\u0018', "R1", '\u0017', "R", '\u0015', RAW_TWO_BYTES,
         '\u0018', "D", '\u0015', "!x",
         '\u0018', "L", '\u0017', "LPT", '\u001c', "MODIFY", '\u0015', new byte[] {5}, "ab\u0015cd",
         '\u001a');
      Buffer buf = new StandardBuffer();
      new ExtendedBufferFormatter().parse(data, buf);

      Item a = buf.getItem("A");
      assertEquals("T@MODIFY", a.getType());
      assertEquals("v", a.getString());
      assertEquals("M&bad", buf.getItem("B").getStatus());
      assertEquals("#5", buf.getItem("C").getStatus());
      // Unlike BinaryBufferFormatter, this formatter turns raw data into a placeholder that gives
      // the count of Base64 characters.
      assertEquals("<Binary data: 4 Base64 characters>", buf.getString("R1"));
      assertEquals("!x", buf.getString("D"));
      assertEquals("LPT@MODIFY", buf.getItem("L").getType());
      assertEquals("ab\u0015cd", buf.getString("L"));
      assertEquals(6, buf.countItems());
   }
}
