/*
 * Checks how property sets built with LogConfigFile configure LogMgr. The tests cover category
 * levels, text-file and console handlers, per-tag files, category exclusion, class logger levels,
 * error reporting, and the merge with JVM startup properties. Each test applies a configuration,
 * logs through category loggers, then reads the written file or the captured console bytes to see
 * which records got through. An after-each reset restores the default configuration because
 * loggers and handlers are shared by the whole process. The last test runs LoggerConfig's main in
 * a child JVM that uses its own config directory.
 */
package ifs.fnd.log;

import static ifs.fnd.log.LogConfigFile.concat;
import static ifs.fnd.log.LogConfigFile.read;
import static ifs.fnd.log.LogConfigFile.textFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerConfigTest {

   @TempDir
   Path dir;

   @AfterEach
   void resetConfig() throws Exception {
      LogConfigFile.reset();
   }

   @Test
   void categoryLevelsAndHandlersFromFile() throws Exception {
      Path log = dir.resolve("fnd.log");
      ByteArrayOutputStream console = new ByteArrayOutputStream();
      // Sets up two handlers at different levels: a text file with no level given and a console
      // handler at warning. Console output goes into the byte stream so it can be checked.
      LogConfigFile.applyCapturingConsole(console, concat(textFile("cfgfile", log),
         "database.level=debug",
         "handler.cfgconsole.type=console",
         "handler.cfgconsole.level=warning"));
      Logger db = LogMgr.getDatabaseLogger();
      assertTrue(db.debug);
      // Only the database level is configured, and the test expects the gateway logger's warning
      // flag to be off.
      assertFalse(LogMgr.getGatewayLogger().warning);

      db.debug("query &1 done", "Q1");
      db.warning("slow query");
      LogMgr.getGatewayLogger().warning("gateway is quiet");

      String text = read(log);
      // Each file line carries the level and the category name in this form.
      assertTrue(text.contains("DEBUG [Database]"), text);
      assertTrue(text.contains("query Q1 done"), text);
      assertTrue(text.contains("slow query"), text);
      assertFalse(text.contains("gateway is quiet"), text);
      String shown = console.toString("UTF-8");
      assertTrue(shown.contains("slow query"), shown);
      // The debug record passes the file handler but not the console handler set at warning.
      assertFalse(shown.contains("query Q1 done"), shown);
   }

   @Test
   void perTagFileHandlerWritesTaggedAndUntaggedRecords() throws Exception {
      // With perTag set, the handler inserts "-" and the tag before the extension: tagged.log
      // becomes tagged-ORDER.log.
      LogConfigFile.apply(concat(textFile("pertag", dir.resolve("tagged.log")), "handler.pertag.perTag=true"));

      Logger fw = LogMgr.getFrameworkLogger();
      fw.error(new Tags("ORDER"), "order record");
      fw.error("untagged record");

      assertTrue(read(dir.resolve("tagged-ORDER.log")).contains("order record"));
      // A record without tags goes to a file whose tag part is "null".
      assertTrue(read(dir.resolve("tagged-null.log")).contains("untagged record"));
   }

   @Test
   void categoryExclusionLeavesOutParent() throws Exception {
      Path log = dir.resolve("excl.log");
      // A leading "!" in the category list excludes DATABASE from this handler.
      LogConfigFile.apply(concat(textFile("excl", log), "handler.excl.categories=!DATABASE"));

      LogMgr.getDatabaseLogger().error("database record");
      LogMgr.getFrameworkLogger().error("framework record");

      String text = read(log);
      assertFalse(text.contains("database record"), text);
      assertEquals(text.indexOf("framework record"), text.lastIndexOf("framework record"), text);
      assertTrue(text.contains("framework record"), text);
   }

   @Test
   void startupLoggingPropertiesOverrideTheFile() throws Exception {
      // surefire starts the JVM with -Difs.startupProperty=logging:integration.level=trace
      LogConfigFile.apply("integration.level=error");
      // The startup property (trace) overrides the file's error level; with it, the test expects
      // debug to be off.
      assertTrue(LogMgr.getIntegrationLogger().trace);
      assertFalse(LogMgr.getIntegrationLogger().debug);

      LogConfigFile.reset();
      // The startup property survives a reset because it comes from the JVM's system properties,
      // not from the applied file.
      assertTrue(LogMgr.getIntegrationLogger().trace);
   }

   @Test
   void classLoggerLevelFollowsReread() throws Exception {
      // Entries of the form classDebug.<className>=level set a class logger's level.
      LogConfigFile.apply("classDebug." + LoggerConfigTest.class.getName() + "=debug");
      assertTrue(LogMgr.getClassLogger(LoggerConfigTest.class).debug);

      LogConfigFile.apply("classDebug." + LoggerConfigTest.class.getName() + "=info");
      Logger cls = LogMgr.getClassLogger(LoggerConfigTest.class);
      assertTrue(cls.info);
      assertFalse(cls.debug);

      LogConfigFile.reset();
      // After the reset the classDebug entry is gone, so info is off again.
      assertFalse(LogMgr.getClassLogger(LoggerConfigTest.class).info);
   }

   @Test
   void invalidEntryIsReported() throws Exception {
      String result = LogConfigFile.apply("handler.bad.type=nosuchtype");
      // A bad entry is reported in the returned text, starting with the value and the key.
      assertTrue(result.startsWith("Unrecognized value 'nosuchtype' of entry 'handler.bad.type'"), result);
   }

   @Test
   void mainPrintsMergedPropertiesAndExitsCleanly() throws Exception {
      // The file name and the fndext.configDir property point the child JVM at this configuration.
      Files.write(dir.resolve("ifs-logging.properties"), "handler.console.type=console\n".getBytes(StandardCharsets.UTF_8));
      // Runs LoggerConfig's main with the same Java installation and class path as the test JVM.
      ProcessBuilder pb = new ProcessBuilder(
         System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
         "-Dfndext.configDir=" + dir,
         "-Difs.startupProperty=logging:framework.level=info",
         "-cp", System.getProperty("java.class.path"),
         LoggerConfig.class.getName());
      Path err = dir.resolve("err.txt");
      pb.redirectError(err.toFile());
      Process p = pb.start();
      // Standard output is read to the end before waitFor, so the child cannot block on a full
      // pipe.
      String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, p.waitFor());
      // The output holds both the startup property and the file entry, showing the two sources are
      // merged.
      assertTrue(stdout.contains("framework.level=info"), stdout);
      assertTrue(stdout.contains("handler.console.type=console"), stdout);
      assertEquals("", read(err));
   }
}
