/*
 * Checks that DynamicFileHandler closes its file, lock file included, when the configured encoding
 * fails on the first publish.
 */
package ifs.fnd.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ifs.fnd.service.FndRuntimeException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicFileHandlerTest {

   @TempDir
   Path dir;

   @Test
   void fileIsClosedWhenItsEncodingFails() throws Exception {
      DynamicFileHandler handler = new DynamicFileHandler(dir.resolve("x-%T.log").toString(), 0, 1);
      handler.setEncoding("NO-SUCH-CHARSET");
      assertThrows(FndRuntimeException.class, () -> handler.publish(new LogRecord(Level.SEVERE, "record")));
      // The lock file name puts the current thread id where %T stands in the pattern, so its
      // absence shows that the file was closed.
      assertFalse(dir.resolve("x-" + Thread.currentThread().getId() + ".log.lck").toFile().exists());
   }
}
