/*
 * Tests the static helpers of NativeUtilities. It checks the debug line format, that native debug
 * is disabled, and that getThreadTimes throws. It also checks that static compress calls
 * doCompress on a subclass instance created in the test.
 */
package ifs.fnd.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class NativeUtilitiesTest {

   @Test
   void debugWritesThreadPrefixedLines() throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintStream out = System.out;
      // Autoflush is on, so the line reaches the buffer before it is read; the original stream is
      // restored in finally.
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      try {
         NativeUtilities.debug("native text");
      }
      finally {
         System.setOut(out);
      }
      // The expected line is the current thread's hash code in hex, a tab, then the text; trim
      // drops the line separator.
      assertEquals(Integer.toHexString(Thread.currentThread().hashCode()) + "\tnative text",
         buf.toString("UTF-8").trim());
      assertFalse(NativeUtilities.isNativeDebugEnabled());
      assertThrows(RuntimeException.class, () -> NativeUtilities.getThreadTimes(1));

      // The instance is never stored; the test relies on its construction alone to make static
      // compress call this doCompress.
      new NativeUtilities() {
         @Override
         protected int doCompress(String src, StringBuffer dest) {
            dest.append(src.length());
            return 0;
         }
      };
      StringBuffer dest = new StringBuffer();
      assertEquals(0, NativeUtilities.compress("abc", dest));
      // "3" is the length of "abc", written by the override, with 0 as its return code.
      assertEquals("3", dest.toString());
   }
}
