/*
 * Tests TemporaryFileList. It registers two files together with their open streams, then checks
 * that delete removes both files and closes the streams.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemporaryFileListTest {

   @Test
   void deleteClosesStreamsAndRemovesFiles(@TempDir Path dir) throws Exception {
      TemporaryFileList list = new TemporaryFileList();
      File a = dir.resolve("a.tmp").toFile();
      File b = dir.resolve("b.tmp").toFile();
      OutputStream out = new FileOutputStream(a);
      // Written once so the file has content and the stream is in use before it is handed to the
      // list.
      out.write(1);
      list.add(a, out);
      // A Writer is accepted as well as an OutputStream.
      list.add(b, new FileWriter(b));
      assertTrue(a.exists() && b.exists());

      list.delete();
      assertFalse(a.exists());
      assertFalse(b.exists());
      // A write after delete fails, which shows the list closed the stream as well as removing the
      // file.
      assertThrows(IOException.class, () -> out.write(2));
   }
}
