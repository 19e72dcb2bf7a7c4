/*
 * Tests TagTypeFilter set on a text-file handler. Records pass or are dropped by the type part of
 * their tags rather than by tag name.
 */
package ifs.fnd.log;

import static ifs.fnd.log.LogConfigFile.concat;
import static ifs.fnd.log.LogConfigFile.read;
import static ifs.fnd.log.LogConfigFile.textFile;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagTypeFilterTest {

   @TempDir
   Path dir;

   @AfterEach
   void resetConfig() throws Exception {
      LogConfigFile.reset();
   }

   @Test
   void passesRecordsWithATagOfTheType() throws Exception {
      Path log = dir.resolve("type.log");
      // With the list "REQ,*", the test expects a tag of type REQ and a tag without a type to
      // pass, and a tag of type BATCH to be dropped.
      LogConfigFile.apply(concat(textFile("type", log), "handler.type.filter=TagTypeFilter,REQ,*"));

      Logger fw = LogMgr.getFrameworkLogger();
      // The second Tags argument is the type that the filter matches, here REQ.
      fw.error(new Tags("A1", "REQ"), "typed record");
      fw.error(new Tags("B1"), "untyped record");
      fw.error(new Tags("C1", "BATCH"), "other type record");

      String text = read(log);
      assertTrue(text.contains("typed record"), text);
      assertTrue(text.contains("untyped record"), text);
      assertFalse(text.contains("other type record"), text);
   }
}
