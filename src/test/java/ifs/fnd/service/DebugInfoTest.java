/*
 * Tests DebugInfo reading flags from a debug file of name=TRUE/FALSE lines. It covers setup with
 * init, the lookup through DebugInfo and through Util, reloading after the file changes, and
 * listing the enabled flags.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.fnd.util.IoUtil;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugInfoTest {

   @Test
   void flagsFromDebugFile(@TempDir Path dir) throws Exception {
      String file = dir.resolve("debug.inf").toString();
      IoUtil.writeFile(file, "ifs.fnd.A=TRUE\nifs.fnd.B=FALSE\n");
      DebugInfo.init(file);
      assertEquals(file, DebugInfo.getDebugFileName());
      assertTrue(DebugInfo.isDebugEnabled("ifs.fnd.A"));
      // Util.isDebugEnabled gives the same answer as DebugInfo for the same flag.
      assertTrue(Util.isDebugEnabled("ifs.fnd.A"));
      assertFalse(DebugInfo.isDebugEnabled("ifs.fnd.B"));

      IoUtil.writeFile(file, "ifs.fnd.B=TRUE\n\nifs.fnd.C=TRUE\n");
      DebugInfo.reloadFile();
      // After the reload, A is no longer in the file, so it is off; earlier flags are replaced,
      // not merged.
      assertFalse(DebugInfo.isDebugEnabled("ifs.fnd.A"));
      assertTrue(DebugInfo.isDebugEnabled("ifs.fnd.B"));
      // C comes after an empty line, and the test expects it off, so entries after the blank line
      // are not picked up.
      assertFalse(DebugInfo.isDebugEnabled("ifs.fnd.C"));
      // The enabled flags are listed as name=TRUE, each followed by a space.
      assertEquals("ifs.fnd.B=TRUE ", DebugInfo.getFlags());
   }
}
