/*
 * Covers the text message format: a '!' header, '#' comments, '$NAME=value' attributes, '+' and
 * '-' continuation lines, and a lone '.' ending the message. It round-trips values through
 * format() and through files, including non-ASCII and CRLF values. It rejects malformed lines and
 * splits formatted output into parts of limited length.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageTest {

   @Test
   void parseFormatAndFiles(@TempDir Path dir) throws Exception {
      Message msg = new Message("!GREETING\n# comment\n$NAME=Ann\n+ Lee\n$TEXT=line 1\n-line 2\n$N=5\n.\n$IGNORED=x\n");
      assertEquals("GREETING", msg.getHeader());
      assertEquals("Ann Lee", msg.getStringAttribute("NAME"));
      // A '+' line continues the previous value on the same line, giving "Ann Lee"; a '-' line
      // continues it after a CRLF.
      assertEquals("line 1\r\nline 2", msg.getStringAttribute("TEXT"));
      assertEquals(5, msg.getIntAttribute("N"));
      // Attribute lines after the '.' line are not read.
      assertFalse(msg.existAttribute("IGNORED"));
      assertEquals("none", msg.findAttribute("MISSING", "none"));
      // findAttribute returns the given default for a missing name, while getStringAttribute
      // throws.
      assertThrows(AttributeNotFoundException.class, () -> msg.getStringAttribute("MISSING"));

      msg.setAttribute("NAME", "\u00c5sa \u20ac");
      // Parsing the formatted text again must keep the non-ASCII value and the CRLF inside TEXT.
      Message again = new Message(msg.format());
      assertEquals("\u00c5sa \u20ac", again.getStringAttribute("NAME"));
      assertEquals("line 1\r\nline 2", again.getStringAttribute("TEXT"));

      String file = dir.resolve("msg.ifm").toString();
      msg.save(file);
      Message read = Message.parseFile(file);
      assertEquals("\u00c5sa \u20ac", read.getStringAttribute("NAME"));
      // Saving and parsing the file must give the same formatted text as the message in memory.
      assertEquals(msg.format(), read.format());
   }

   @Test
   void malformedLinesAreRejected() {
      InvalidMessageFormatException e = assertThrows(InvalidMessageFormatException.class, () -> new Message("!H\n$NAME\n"));
      assertTrue(e.getMessage().contains("'=' missing"), e.getMessage());
      // A '+' line with no attribute before it, an empty name and an unknown line prefix are each
      // rejected.
      assertThrows(InvalidMessageFormatException.class, () -> new Message("!H\n+orphan\n"));
      assertThrows(InvalidMessageFormatException.class, () -> new Message("!H\n$=x\n"));
      assertThrows(InvalidMessageFormatException.class, () -> new Message("!H\n%bad\n"));
   }

   @Test
   void formatIntoPartsOfMaxLength() throws Exception {
      Message msg = new Message("!H\n$A=1\n$B=2\n");
      // Joining the parts gives exactly format(), and each part fits in 5 characters here, while a
      // limit of 4 is rejected.
      assertEquals(String.join("", msg.format(5)), msg.format());
      for (String part : msg.format(5))
         assertTrue(part.length() <= 5, part);
      assertThrows(InvalidMessageFormatException.class, () -> msg.format(4));
   }
}
