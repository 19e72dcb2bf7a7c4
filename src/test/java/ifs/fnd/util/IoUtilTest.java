/*
 * Checks the file helpers and the message reader. A CRLF written to a file in a subdirectory that
 * did not exist reads back as LF, with a final newline added.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoUtilTest {

   @Test
   void writeThenReadFile(@TempDir Path dir) throws Exception {
      String file = dir.resolve("sub/x.txt").toString();
      IoUtil.writeFile(file, "r\u00e4d 1\r\nrad 2", true);
      assertEquals("r\u00e4d 1\nrad 2\n", IoUtil.readUtf8File(file));
      assertEquals("r\u00e4d 1\nrad 2\n", IoUtil.readFile(file, "UTF-8"));
   }

   @Test
   void readMessagesUpToTheEndMark() throws Exception {
      InputStream in = new ByteArrayInputStream("!A\n. \n$X=1\n.\n!B\n".getBytes(StandardCharsets.UTF_8));
      // Only a line holding just a dot ends a message, so ". " with a trailing space stays in the
      // text, and the next call continues on the same stream.
      assertEquals("!A\n. \n$X=1\n", IoUtil.readMessage(in));
      assertEquals("!B\n", IoUtil.readMessage(in));
      InputStream open = new ByteArrayInputStream("!C\n$Y=2".getBytes(StandardCharsets.UTF_8));
      // With no end mark in the input, reading stops at end of stream and still adds a final
      // newline.
      assertEquals("!C\n$Y=2\n", IoUtil.readMessage(open, "END"));
   }
}
