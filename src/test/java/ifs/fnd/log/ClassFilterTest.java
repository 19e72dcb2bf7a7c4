/*
 * Checks the ClassFilter handler filter through real configuration files. A class plus method
 * pattern keeps records logged from matching methods, a leading '!' drops records from the named
 * class, and a filter with no arguments is reported as an error. Each test writes its own file
 * handlers into the temp dir, and resetConfig restores the default configuration afterwards.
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

class ClassFilterTest {

   @TempDir
   Path dir;

   @AfterEach
   void resetConfig() throws Exception {
      LogConfigFile.reset();
   }

   @Test
   void methodPatternSelectsRecords() throws Exception {
      Path log = dir.resolve("cls.log");
      Path exact = dir.resolve("exact.log");
      // Two handlers share one configuration: one uses "matched*" as a wildcard pattern and the
      // other the exact name "matchedMethod".
      LogConfigFile.apply(concat(concat(textFile("cls", log), textFile("exact", exact)),
         "handler.cls.filter=ClassFilter," + ClassFilterTest.class.getName() + ",matched*",
         "handler.exact.filter=ClassFilter," + ClassFilterTest.class.getName() + ",matchedMethod"));

      matchedMethod();
      otherMethod();
      Logger fw = LogMgr.getFrameworkLogger();
      fw.error("from the test method");

      String text = read(log);
      assertTrue(text.contains("in the matched method"), text);
      assertFalse(text.contains("in the other method"), text);
      // The test method belongs to the class but does not match the pattern, so its record is
      // dropped as well.
      assertFalse(text.contains("from the test method"), text);
      String exactText = read(exact);
      assertTrue(exactText.contains("in the matched method"), exactText);
      assertFalse(exactText.contains("in the other method"), exactText);
   }

   @Test
   void excludedClassFilterDropsItsClass() throws Exception {
      Path log = dir.resolve("nocls.log");
      LogConfigFile.apply(concat(textFile("nocls", log),
         "handler.nocls.filter=!ClassFilter," + ClassFilterTest.class.getName()));

      matchedMethod();
      // The anonymous class has a class name of its own, so excluding the outer class does not
      // reach it.
      new Object() {
         void log() {
            LogMgr.getFrameworkLogger().error("from an inner class");
         }
      }.log();

      String text = read(log);
      assertFalse(text.contains("in the matched method"), text);
      assertTrue(text.contains("from an inner class"), text);
   }

   @Test
   void filterWithoutArgumentsIsReported() throws Exception {
      String result = LogConfigFile.apply(concat(textFile("noargs", dir.resolve("noargs.log")),
         "handler.noargs.filter=ClassFilter"));
      // apply returns the result of rereading the configuration, and that result carries the error
      // key.
      assertTrue(result.contains("CLSFILTERARGNOERR"), result);
   }

   private void matchedMethod() {
      LogMgr.getFrameworkLogger().error("in the matched method");
   }

   private void otherMethod() {
      LogMgr.getFrameworkLogger().error("in the other method");
   }
}
