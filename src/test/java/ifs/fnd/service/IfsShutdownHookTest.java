/*
 * Tests IfsShutdownHook by running main in a child JVM. main registers two hooks, each of which
 * writes a file named after itself when the JVM exits. It then logs an error and returns. The test
 * waits for the child to finish and checks the exit code, both files, and that the combined output
 * contains no "Exception".
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IfsShutdownHookTest {

   /** Run in a child JVM: registers two hooks that write files when the JVM exits. */
   public static void main(String[] args) {
      // Two hooks are registered so the test can check that every hook runs, not just one.
      for (String name : new String[] {"first", "second"}) {
         IfsShutdownHook.addShutdownHook(new IfsShutdownHook() {
            @Override
            public void run() {
               try {
                  // Each hook writes a file named after itself, with that name as the content,
                  // into the directory passed as the first argument.
                  Files.write(Paths.get(args[0], name), name.getBytes(StandardCharsets.UTF_8));
               }
               catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
         });
      }
      // Logging runs in the child before it exits, so problems during logging or exit would appear
      // in the checked output.
      ifs.fnd.log.LogMgr.getFrameworkLogger().error("exiting");
   }

   @Test
   void hooksRunAtJvmExit(@TempDir Path dir) throws Exception {
      Process p = new ProcessBuilder(
         System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
         "-cp", System.getProperty("java.class.path"),
         IfsShutdownHookTest.class.getName(), dir.toString())
         .redirectErrorStream(true).start();
      // Read to the end before waitFor, so the child cannot block on a full pipe.
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, p.waitFor(), output);
      assertEquals("first", Files.readString(dir.resolve("first")));
      assertEquals("second", Files.readString(dir.resolve("second")));
      assertEquals(-1, output.indexOf("Exception"), output);
   }
}
