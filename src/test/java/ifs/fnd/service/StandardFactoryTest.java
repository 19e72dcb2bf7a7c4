/*
 * Tests that the Buffer and BufferFormatter from StandardFactory round-trip a buffer through its
 * text form.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatter;
import org.junit.jupiter.api.Test;

class StandardFactoryTest {

   @Test
   void buffersAndFormatterWorkTogether() throws Exception {
      Factory factory = new StandardFactory();
      Buffer buf = factory.getBuffer();
      buf.addItem("A", "1");
      BufferFormatter fmt = factory.getBufferFormatter();
      Buffer back = factory.getBuffer();
      // The buffer is formatted to text and parsed into a fresh buffer, so equality shows nothing
      // was lost.
      fmt.parse(fmt.format(buf), back);
      assertEquals(buf, back);
   }
}
