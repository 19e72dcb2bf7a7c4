/*
 * Checks that a console handler applies its TagFilter. The console output is captured by
 * redirecting System.out while the configuration is read.
 */
package ifs.fnd.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IfsConsoleHandlerTest {

   @AfterEach
   void resetConfig() throws Exception {
      LogConfigFile.reset();
   }

   @Test
   void filterAppliesToConsoleOutput() throws Exception {
      ByteArrayOutputStream console = new ByteArrayOutputStream();
      // The handler has to be created during this call, because only then does System.out point at
      // the buffer.
      LogConfigFile.applyCapturingConsole(console, "handler.filtered.type=console", "handler.filtered.filter=TagFilter,SHOWN");
      Logger fw = LogMgr.getFrameworkLogger();
      fw.error(new Tags("SHOWN"), "tagged for the console");
      // The tag HIDDEN does not match the filter's SHOWN, so this record must not appear.
      fw.error(new Tags("HIDDEN"), "tagged for nobody");

      String shown = console.toString("UTF-8");
      assertTrue(shown.contains("tagged for the console"), shown);
      assertFalse(shown.contains("tagged for nobody"), shown);
   }
}
