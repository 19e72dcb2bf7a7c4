/*
 * Tests the run-time management calls of LogMgr. It adds and removes class loggers and handler
 * definitions, parses level names under a Turkish default locale, and reads and sets a category's
 * default level. Each call reports its outcome as a returned message string, and the test asserts
 * on that string. Loggers are fetched through static LogMgr accessors, so changes made in one test
 * are seen by all tests. An after-each reset through LogConfigFile restores the configuration
 * before the next test.
 */
package ifs.fnd.log;

import static ifs.fnd.log.LogConfigFile.read;
import static ifs.fnd.log.LogConfigFile.textFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogMgrTest {

   @TempDir
   Path dir;

   private final LogMgr mgr = new LogMgr();

   @AfterEach
   void resetConfig() throws Exception {
      // Runs after every test, failing ones too, so that added class loggers, dynamic handlers and
      // changed levels do not carry into later tests.
      LogConfigFile.reset();
   }

   @Test
   void classLoggersAddedAndRemovedAtRunTime() {
      // Checked first so that the true trace flag after the add can only come from the added
      // entry.
      assertFalse(LogMgr.getClassLogger(LogMgrTest.class).trace);

      // The argument has the form "className=level"; with trace given, the test expects trace on
      // and debug off.
      assertEquals("Class Logger added", mgr.addClassLogger(LogMgrTest.class.getName() + "=trace"));
      Logger cls = LogMgr.getClassLogger(LogMgrTest.class);
      assertTrue(cls.trace);
      assertFalse(cls.debug);

      assertEquals("Class Logger removed", mgr.removeClassLogger(LogMgrTest.class.getName()));
      assertFalse(LogMgr.getClassLogger(LogMgrTest.class).trace);
      // A second removal is reported through a different message, not thrown.
      assertEquals("Class Logger doesn't exist", mgr.removeClassLogger(LogMgrTest.class.getName()));

      // A name that does not resolve to a class is reported with the name in brackets; no level
      // part is needed to reach that check.
      assertEquals("Class [no.such.Cls] not found", mgr.addClassLogger("no.such.Cls"));
   }

   @Test
   void levelNamesParseInATurkishLocale() {
      Locale locale = Locale.getDefault();
      // Upper-casing "i" in this locale gives a dotted capital I, so a locale-dependent case
      // conversion of "info" or of a category name would not match; both lookups must hold here.
      Locale.setDefault(new Locale("tr", "TR"));
      try {
         assertEquals(LogMgr.Level.INFO, LogMgr.parseLogLevel("info"));
         assertEquals("integration", LogMgr.Category.INTEGRATION.getName());
      }
      finally {
         // The default locale is JVM-wide, so it is put back even when an assertion fails.
         Locale.setDefault(locale);
      }
   }

   @Test
   void handlersAddedAndRemovedAtRunTime() throws Exception {
      Path log = dir.resolve("dyn.log");
      // The definition is semicolon-separated: the handler name first, then key=value pairs, where
      // t is the type, p the path and c the category list. Backslashes are turned into forward
      // slashes so the path carries none into the definition.
      mgr.addHandlerDefinition("dyn;t=textfile;p=" + log.toString().replace('\\', '/') + ";fc=1;c=DATABASE,SECURITY");
      LogMgr.getDatabaseLogger().error("while added");
      LogMgr.getFrameworkLogger().error("other category");

      // The test expects removal to leave a closing line naming the handler in its file, and that
      // no record logged afterwards reaches the file.
      mgr.removeHandlerDefinitions("dyn");
      LogMgr.getDatabaseLogger().error("after removal");

      String text = read(log);
      assertTrue(text.contains("while added"), text);
      assertTrue(text.contains("HANDLER [dyn] CLOSED AND REMOVED"), text);
      assertFalse(text.contains("other category"), text);
      assertFalse(text.contains("after removal"), text);
   }

   @Test
   void onlyDynamicHandlersCanBeRemoved() throws Exception {
      // A handler that comes from the configuration file is a static one, so the bean refuses to
      // remove it.
      LogConfigFile.apply(textFile("static", dir.resolve("static.log")));
      assertEquals("Only dynamically added handlers can be removed", mgr.removeHandlerDefinitions("static"));
      // Adding under a name that is already in use is refused even when the type differs.
      assertTrue(mgr.addHandlerDefinition("static;t=console").contains("already exists"));
   }

   @Test
   void defaultLevelsSetThroughTheBean() throws Exception {
      assertEquals("UNDEFINED", mgr.getDefaultSecurityLevel());
      mgr.setDefaultSecurityLevel("debug");
      assertEquals("DEBUG", mgr.getDefaultSecurityLevel());
      assertTrue(LogMgr.getSecurityLogger().debug);

      // Applying the file again replaces the level set through the bean, so the file wins on
      // reread.
      LogConfigFile.apply("security.level=info");
      assertEquals("INFO", mgr.getDefaultSecurityLevel());
      assertFalse(LogMgr.getSecurityLogger().trace);
   }
}
