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
      LogConfigFile.apply(concat(textFile("cls", log),
         "handler.cls.filter=ClassFilter," + ClassFilterTest.class.getName() + ",matched*"));

      matchedMethod();
      otherMethod();
      Logger fw = LogMgr.getFrameworkLogger();
      fw.error("from the test method");

      String text = read(log);
      assertTrue(text.contains("in the matched method"), text);
      assertFalse(text.contains("in the other method"), text);
      assertFalse(text.contains("from the test method"), text);
   }

   @Test
   void excludedClassFilterDropsItsClass() throws Exception {
      Path log = dir.resolve("nocls.log");
      LogConfigFile.apply(concat(textFile("nocls", log),
         "handler.nocls.filter=!ClassFilter," + ClassFilterTest.class.getName()));

      matchedMethod();
      new Object() {
         void log() {
            LogMgr.getFrameworkLogger().error("from an inner class");
         }
      }.log();

      String text = read(log);
      assertFalse(text.contains("in the matched method"), text);
      assertTrue(text.contains("from an inner class"), text);
   }

   private void matchedMethod() {
      LogMgr.getFrameworkLogger().error("in the matched method");
   }

   private void otherMethod() {
      LogMgr.getFrameworkLogger().error("in the other method");
   }
}
