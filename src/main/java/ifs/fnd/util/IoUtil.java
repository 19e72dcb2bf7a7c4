package ifs.fnd.util;

import ifs.fnd.service.FndException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Provides basic input and output functions and
 * methods.
 */
public class IoUtil {

   /**
    * Shared size for the reader buffer and the copy loops: 10240 bytes or chars per read.
    */
   private static final int DEFAULT_BUFFER_SIZE = 10 * 1024;

   private IoUtil() {
   }

   public static String readFile(String filename) throws IOException {
      // Decodes with the platform default charset, so the same file may read differently on
      // another machine.
      return readStream(new FileInputStream(filename));
   }

   public static String readFile(File file) throws IOException {
      return readStream(new FileInputStream(file));
   }

   public static String readUtf8File(String filename) throws IOException {
      return readStream(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
   }

   /**
    * Reads a file from the file system, reading the contents into a string.
    */
   public static String readFile(String filename, String encoding)
         throws IOException {

      return readStream(new InputStreamReader(new FileInputStream(filename),
            encoding));
   }

   public static String readStream(InputStream stream) throws IOException {
      return readStream(new InputStreamReader(stream));
   }

   /**
    * Line ends are normalized: CRLF, CR and LF all become "\n", and a last line without a
    * terminator still gets one. An empty stream gives "". The reader is closed here, also if
    * readLine throws.
    */
   public static String readStream(Reader stream) throws IOException {
      try (BufferedReader r = new BufferedReader(stream)) {
         StringBuilder buf = new StringBuilder();
         String line;
         do {
            line = r.readLine();
            if (line != null) {
               buf.append(line).append("\n");
            }
         } while (line != null);
         return buf.toString();
      }
   }

   public static String readMessage(InputStream stream, String endOfMsg)
         throws IOException {

      // The stream is left open and read no further than the end mark, so the caller can read
      // further messages from it.
      StringBuilder buf = new StringBuilder();
      while (true) {
         String line = readLine(stream);
         // The end mark is matched against the whole line; a line holding more than the mark does
         // not end the message. End of stream without the mark is also accepted.
         if ((line == null) || line.equals(endOfMsg)) {
            break;
         }
         buf.append(line).append("\n");
      }
      return buf.toString();
   }

   public static String readMessage(InputStream stream) throws IOException {
      return readMessage(stream, ".");
   }

   /**
    * Reads one line byte by byte in the platform default charset, without its "\n" or "\r\n".
    * Returns null at end of stream.
    */
   private static String readLine(InputStream stream) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = stream.read()) >= 0 && b != '\n') {
         line.write(b);
      }
      if (b < 0 && line.size() == 0) {
         return null;
      }
      String text = line.toString();
      return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
   }

   /**
    * Reads a UTF-8 file into a string and trims each line with
    * Str.trimLine().<br>
    * Appends '\n' after each line.
    */
   public static String readAndTrimFile(String filename) throws FndException {
      // The reader is closed also if readLine throws; any IOException, including a read failure,
      // is reported as a file-open error.
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
               new FileInputStream(new File(filename)), "UTF-8"))) {
         StringBuilder buf = new StringBuilder();
         String line;
         do {
            line = r.readLine();
            if (line != null) {
               buf.append(Str.trimLine(line)).append("\n");
            }
         } while (line != null);
         return buf.toString();
      } catch (IOException ioex) {
         throw new FndException("FNDOPENFERR: Cannot open file '&1': [&2]",
               filename, ioex.getClass().getName()).addCaughtException(ioex);
      }
   }

   public static void writeFileCrLf(String filename, String text)
         throws IOException {
      writeFileCrLf(filename, text, false);
   }

   public static void writeFileCrLf(String filename, String text, boolean createParentDirs) throws IOException {
      File file = new File(filename);

      if (createParentDirs) {
         createParentDirectory(file);
      }

      // Text that already contains any '\r' is written as is, so mixed line ends are not
      // normalized.
      if (text.indexOf('\r') < 0) {
         text = Str.replace(text, "\n", "\r\n");
      }
      // Uses StreamWriter rather than the UTF-8 writer that writeFile uses, so the encoding here
      // depends on that class.
      StreamWriter f = new StreamWriter(new FileOutputStream(file));
      try {
         f.print(text);
      } finally {
         f.close();
      }
   }

   public static void writeFile(String filename, String str) throws IOException {
      writeFile(filename, str, false);
   }

   public static void writeFile(String filename, String str, boolean createParentDirs) throws IOException {

      File file = new File(filename);
      if (createParentDirs) {
         createParentDirectory(file);
      }

      // Always UTF-8, unlike writeFileCrLf; an existing file is truncated, not appended to.
      try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
         w.write(str, 0, str.length());
      }
   }

   /**
    * Writes a byte array to a new file.
    */
   public static void writeFile(File file, byte[] data) throws IOException {
      try (FileOutputStream fos = new FileOutputStream(file)) {
         fos.write(data);
      }
   }

   public static void createParentDirectory(File file) throws IOException {
      File parent = file.getParentFile();
      // A bare filename has no parent, so nothing is created and the current directory is used.
      if (parent != null) {
         mkdirs(parent);
      }
   }

   public static BufferedReader newBufferedReader(String fileName, int bufferSize)
         throws FileNotFoundException {

      return IoUtil.newBufferedReader(new FileInputStream(new File(fileName)), bufferSize);
   }

   public static BufferedReader newBufferedReader(InputStream stream)
         throws FileNotFoundException {

      return IoUtil.newBufferedReader(stream, DEFAULT_BUFFER_SIZE);
   }

   public static BufferedReader newBufferedReader(InputStream stream, int bufferSize)
         throws FileNotFoundException {

      // Decodes with the platform default charset; use newUtf8BufferedReader where the encoding
      // matters.
      return new BufferedReader(new InputStreamReader(stream), bufferSize);
   }

   public static BufferedReader newUtf8BufferedReader(String fileName)
         throws FileNotFoundException {

      return IoUtil.newUtf8BufferedReader(new FileInputStream(new File(fileName)));
   }

   public static BufferedReader newUtf8BufferedReader(File file)
         throws FileNotFoundException {

      return IoUtil.newUtf8BufferedReader(new FileInputStream(file));
   }

   public static BufferedReader newUtf8BufferedReader(InputStream stream)
         throws FileNotFoundException {

      try {
         return new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      }
      // Shall never occur (UTF-8 must be supported). Avoid declaring the "impossible"
      // exception, as it only complicates usage or context handling!
      catch (UnsupportedEncodingException e) {
         throw new AssertionError("UTF-8 is not supported!");
      }
   }

   public static BufferedWriter newBufferedWriter(String fileName)
         throws FileNotFoundException {

      return newBufferedWriter(new File(fileName));
   }

   public static BufferedWriter newBufferedWriter(String dir, String fileName)
         throws FileNotFoundException {

      return newBufferedWriter(new File(dir, fileName));
   }

   public static BufferedWriter newBufferedWriter(File file)
         throws FileNotFoundException {

      // Platform default charset; the file is truncated if it exists.
      return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
   }

   public static BufferedWriter newUtf8BufferedWriter(String fileName)
         throws FileNotFoundException {

      return newUtf8BufferedWriter(new File(fileName));
   }

   public static BufferedWriter newUtf8BufferedWriter(String fileName, boolean append)
         throws FileNotFoundException {

      return newUtf8BufferedWriter(new File(fileName), append);
   }

   public static BufferedWriter newUtf8BufferedWriter(File file)
         throws FileNotFoundException {

      return newUtf8BufferedWriter(file, false);
   }

   public static BufferedWriter newUtf8BufferedWriter(File file, boolean append)
         throws FileNotFoundException {

      try {
         // With append false an existing file is truncated.
         return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"));
      }
      // Shall never occur (UTF-8 must be supported). Avoid declaring the "impossible"
      // exception, as it only complicates usage or context handling!
      catch (UnsupportedEncodingException e) {
         throw new AssertionError("UTF-8 is not supported!");
      }
   }

   /**
    * Copies all bytes from InputStream to OutputStream.
    */
   public static long copy(InputStream in, OutputStream out) throws IOException {
      byte buf[] = new byte[DEFAULT_BUFFER_SIZE];
      int n;
      long cnt = 0;

      while (true) {
         // A zero-length read loops again; only a negative count ends the copy. Neither stream is
         // closed or flushed.
         n = in.read(buf);
         if (n < 0) return cnt;
         out.write(buf, 0, n);
         // Counter is a long so copies larger than 2 GB do not overflow.
         cnt += n;
      }
   }

   /**
    * Copies all characters from Reader to Writer.
    */
   public static long copy(Reader in, Writer out) throws IOException {
      char buf[] = new char[DEFAULT_BUFFER_SIZE];
      int n;
      long cnt = 0;

      while (true) {
         n = in.read(buf);
         if (n < 0) return cnt;
         out.write(buf, 0, n);
         cnt += n;
      }
   }

   /**
    * Converts an InputStream to a String.
    */
   public static String toString(InputStream in) throws IOException {
      StringWriter writer = new StringWriter();
      // Always decodes as UTF-8, unlike readStream(InputStream). The input stream is not closed.
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      IoUtil.copy(reader, writer);
      return writer.toString();
   }

   /** Like System.out.print(). */
   public static void stdoutprn(String text) {
      stdprn(text, false, true);
   }

   /** Like System.out.println(). */
   public static void stdoutln() {
      stdprn(null, true, true);
   }

   /** Like System.out.println(text). */
   public static void stdoutln(String line) {
      stdprn(line, true, true);
   }

   /** Like System.err.println(text). */
   public static void stderrln(String line) {
      stdprn(line, true, false);
   }

   private static void stdprn(String text, boolean newLine, boolean stdOut) {
      PrintStream out = stdOut ? System.out : System.err;
      // A null text without a newline reaches print(null), which prints "null".
      if (text == null && newLine) {
         out.println();
      } else if (newLine) {
         out.println(text);
      } else {
         out.print(text);
      }
   }

   /**
    * Creates a directory and any missing ancestor directories.
    * Uses {@link File#mkdirs()} but differs from the latter in that an exception
    * is thrown if the directory could not be created or the path exists and is not a directory.
    */
   public static void mkdirs(File dir) throws IOException {
      // mkdirs returns false when the directory already exists, so a false result alone is not a
      // failure.
      if (dir.mkdirs()) {
         return;
      }

      // Either there is a directory/file already with that name, or it failed creating the
      // whole path. We find out whether there is a directory/file with that name below...
      if (dir.exists() && dir.isDirectory()) {
         return;
      }
      throw new IOException("Could not create directory or the file exists and is not a directory: " + dir);
   }

   /**
    * Deletes a file or directory.
    */
   public static void delete(File file) throws IOException {
      // A non-empty directory cannot be deleted this way and raises the IOException.
      if (!file.delete()) {
         throw new IOException("Could not delete file or directory: " + file);
      }
   }
}
