/*
 * Tests IfsConfigDirectory against the directory named by the fndext.configDir system property. It
 * checks that the directory is defined and found, and that a file can be opened through a reader
 * and tested for existence. It also checks that the file no longer exists once deleted.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.fnd.util.IoUtil;
import java.io.File;
import java.io.Reader;
import org.junit.jupiter.api.Test;

class IfsConfigDirectoryTest {

   @Test
   void directoryFromConfigDirProperty() throws Exception {
      File dir = new File(System.getProperty("fndext.configDir"));
      assertTrue(IfsConfigDirectory.isDefined());
      // Canonical files are compared so that the same directory written in different path forms
      // still matches.
      assertEquals(dir.getCanonicalFile(), IfsConfigDirectory.getDirectory().getCanonicalFile());

      File file = new File(dir, "config-test.txt");
      // The non-ASCII character checks that the reader decodes exactly what writeFile wrote.
      IoUtil.writeFile(file.getPath(), "v\u00e4rde\n");
      try (Reader reader = IfsConfigDirectory.openReader("config-test.txt")) {
         assertTrue(IfsConfigDirectory.fileExists("config-test.txt"));
         assertEquals("v\u00e4rde\n", IoUtil.readStream(reader));
      }
      finally {
         // Deleted in finally so the shared config directory is left as it was, even when an
         // assertion fails.
         file.delete();
      }
      assertFalse(IfsConfigDirectory.fileExists("config-test.txt"));
   }
}
