/*
 * Tests the per-thread hooks that ThreadLoggers offers. A registered client output receives
 * formatted lines for enabled levels only, and a registered error listener receives each error's
 * id. After each test the thread loggers are cleared so that registrations and levels do not carry
 * into later tests on the same thread.
 */
package ifs.fnd.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThreadLoggersTest {

   @AfterEach
   void clear() {
      LogMgr.clearThreadLoggers();
   }

   @Test
   void clientOutputGetsLevelAndMessage() {
      List<String> lines = new ArrayList<>();
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      // Each formatted line is added to the list, so its size counts the lines delivered.
      loggers.registerLoggerOutput(lines::add);
      LogMgr.setApplicationLevel(LogMgr.Level.INFO);

      Logger app = LogMgr.getApplicationLogger();
      app.info("order &1 saved", "A-1");
      app.trace("not shown");

      assertEquals(1, lines.size(), lines.toString());
      // The delivered line contains the level name between spaces and the message with "&1"
      // replaced.
      assertTrue(lines.get(0).contains(" INFO "), lines.get(0));
      assertTrue(lines.get(0).contains("order A-1 saved"), lines.get(0));

      // A null argument removes the output here; the count staying at one shows nothing more is
      // delivered.
      loggers.unregisterLoggerOutput(null);
      app.info("after unregister");
      assertEquals(1, lines.size());
   }

   @Test
   void errorListenersGetTheErrorId() {
      List<UUID> ids = new ArrayList<>();
      ErrorListener listener = ids::add;
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      loggers.registerErrorListener(listener);

      Logger app = LogMgr.getApplicationLogger();
      app.error("failed");
      // The listener receives the same UUID that the logger reports as its last error id.
      assertEquals(List.of(app.getLastErrorId()), ids);

      // Returns true because the listener was registered.
      assertTrue(loggers.unregisterErrorListener(listener));
      app.error("failed again");
      assertEquals(1, ids.size());
   }
}
