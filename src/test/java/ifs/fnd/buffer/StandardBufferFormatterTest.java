package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class StandardBufferFormatterTest {

   private static Buffer sample() {
      Buffer buf = new StandardBuffer();
      buf.setHeader("ORDER");
      Item qty = new Item("QTY", "N", "M", "12");
      qty.setIdentity("ID-1");
      buf.addItem(qty);
      Item none = new Item("NOTE", "S", null, null);
      buf.addItem(none);
      Buffer line = buf.newInstance();
      line.addItem("TEXT", "gr\u00fcn \u20ac");
      buf.addItem("LINE", line);
      buf.addItem(new Item("RAW", "LPT", null, "a\u001ab\u001bc"));
      return buf;
   }

   @Test
   void roundTripOfTextAndStreams() throws Exception {
      StandardBufferFormatter fmt = new StandardBufferFormatter();
      Buffer buf = sample();
      String text = fmt.format(buf);
      assertTrue(text.startsWith("\u001b\u0019ORDER\u0018QTY\u0017N\u0016M\u000eID-1\u0015"), text);

      Buffer back = new StandardBuffer();
      fmt.parse(text, back);
      assertEquals(buf, back);
      assertNull(back.getItem("NOTE").getValue());
      assertEquals("a\u001ab\u001bc", back.getString("RAW"));
      assertTrue(back.isFrozen());

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      fmt.format(buf, out);
      assertArrayEquals(fmt.formatBytes(buf), out.toByteArray());
      Buffer fromStream = new StandardBuffer();
      fmt.parse(new ByteArrayInputStream(out.toByteArray()), fromStream);
      assertEquals("gr\u00fcn \u20ac", fromStream.findItem("LINE/TEXT").getString());
   }

   @Test
   void lengthPrefixedTypesWhenSupported() throws Exception {
      StandardBufferFormatter fmt = new StandardBufferFormatter();
      fmt.setLengthPrefixSupported(true);
      Buffer buf = new StandardBuffer();
      buf.addItem(new Item("T1", "T", null, "x\u0015y"));
      Buffer back = new StandardBuffer();
      fmt.parse(fmt.format(buf), back);
      assertEquals("LPT", back.getItem("T1").getType());
      assertEquals("x\u0015y", back.getString("T1"));
   }

   @Test
   void malformedTextIsRejected() {
      StandardBufferFormatter fmt = new StandardBufferFormatter();
      assertThrows(BufferFormatException.class,
         () -> fmt.parse("\u001b\u0018A\u0015x\u001a\u0018", new StandardBuffer()));
      BufferFormatException e = assertThrows(BufferFormatException.class,
         () -> fmt.parse("\u001b\u0018A\u001a", new StandardBuffer()));
      assertFalse(e.getMessage().isEmpty());
      assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class,
         () -> fmt.parse("\u001b\u0018A\u0017LPT\u0015A", new StandardBuffer())));
   }
}
