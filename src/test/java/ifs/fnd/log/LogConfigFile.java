package ifs.fnd.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Writes ifs-logging.properties into the config directory that surefire names
 * (fndext.configDir) and makes the logging framework reread it.
 */
final class LogConfigFile {

   static final Path FILE = Paths.get(System.getProperty("fndext.configDir"), "ifs-logging.properties");

   private LogConfigFile() {
   }

   /** Writes the given lines as the configuration file and rereads it. */
   static String apply(String... lines) throws IOException {
      Files.write(FILE, Arrays.asList(lines), StandardCharsets.UTF_8);
      return reread();
   }

   /**
    * Like apply, with System.out redirected to the given buffer while console handlers are
    * created, so their output lands there.
    */
   static String applyCapturingConsole(ByteArrayOutputStream console, String... lines) throws IOException {
      PrintStream out = System.out;
      System.setOut(new PrintStream(console, true, "UTF-8"));
      try {
         return apply(lines);
      }
      finally {
         System.setOut(out);
      }
   }

   /** Removes the configuration file, so the default configuration applies again. */
   static String reset() throws IOException {
      Files.deleteIfExists(FILE);
      return reread();
   }

   private static String reread() {
      return new LogMgr().rereadConfigFile();
   }

   /** A text file handler definition writing to the given file. */
   static String[] textFile(String name, Path file) {
      return new String[] {
         "handler." + name + ".type=textfile",
         "handler." + name + ".fileName=" + file.toString().replace('\\', '/'),
         "handler." + name + ".fileCount=1" };
   }

   /** The content of a log file, empty if it does not exist. */
   static String read(Path file) throws IOException {
      return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
   }

   static String[] concat(String[] a, String... b) {
      String[] all = Arrays.copyOf(a, a.length + b.length);
      System.arraycopy(b, 0, all, a.length, b.length);
      return all;
   }
}
