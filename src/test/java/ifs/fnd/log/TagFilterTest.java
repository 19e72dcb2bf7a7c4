/*
 * Tests TagFilter set on a text-file handler as "TagFilter,<tag>,...". Records pass only when one
 * of their tags is named in the list, and records without tags are dropped. A name given with a
 * type, as in "ORDER/REQ", is refused when the configuration is applied.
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

class TagFilterTest {

   @TempDir
   Path dir;

   @AfterEach
   void resetConfig() throws Exception {
      LogConfigFile.reset();
   }

   @Test
   void passesRecordsWithANamedTag() throws Exception {
      Path log = dir.resolve("tag.log");
      LogConfigFile.apply(concat(textFile("tag", log), "handler.tag.filter=TagFilter,ORDER,INVOICE"));

      Logger fw = LogMgr.getFrameworkLogger();
      fw.error(new Tags("ORDER", "REQ"), "order record");
      fw.error(new Tags("CUSTOMER"), "customer record");
      // A record with no tag has nothing to match and is filtered out.
      fw.error("untagged record");

      String text = read(log);
      assertTrue(text.contains("{ORDER}"), text);
      assertTrue(text.contains("order record"), text);
      assertFalse(text.contains("customer record"), text);
      assertFalse(text.contains("untagged record"), text);
   }

   @Test
   void tagTypesAreRefused() throws Exception {
      String result = LogConfigFile.apply(concat(textFile("tagtype", dir.resolve("t.log")),
         "handler.tagtype.filter=TagFilter,ORDER/REQ"));
      assertTrue(result.contains("TAGFILTERTYPEERR"), result);
   }
}
