package ifs.fnd.service;

import ifs.fnd.util.Base64;
import ifs.fnd.util.SimpleStack;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static helpers shared by the foundation classes.
 */
public final class Util {

   private Util() {
   }

   /**
    * Returns the full stack trace of the given throwable as text.
    */
   public static String getStackTrace(Throwable t) {
      StringWriter out = new StringWriter();
      PrintWriter pw = new PrintWriter(out);
      t.printStackTrace(pw);
      pw.flush();
      return out.toString();
   }

   /**
    * Prints the stack trace of the given throwable to standard error.
    */
   public static void showException(Throwable t) {
      t.printStackTrace();
   }

   /**
    * Runs the static initialiser of the given class, if it has not run yet.
    */
   public static void initClass(Class<?> cls) {
      try {
         Class.forName(cls.getName(), true, cls.getClassLoader());
      }
      catch (ClassNotFoundException e) {
         throw new FndRuntimeException(e);
      }
   }

   public static <K,V> HashMap<K,V> newHashMap() {
      return new HashMap<>();
   }

   public static <K,V> HashMap<K,V> newHashMap(int initialCapacity) {
      return new HashMap<>(initialCapacity);
   }

   public static <E> ArrayList<E> newArrayList() {
      return new ArrayList<>();
   }

   public static <E> HashSet<E> newHashSet() {
      return new HashSet<>();
   }

   public static <E> SimpleStack<E> newSimpleStack() {
      return new SimpleStack<>();
   }

   /**
    * Returns a new NumberFormat for integers.
    */
   public static NumberFormat getIntegerFormat() {
      return NumberFormat.getIntegerInstance();
   }

   /**
    * Tells if the debug flag of the given name is set, see DebugInfo.
    */
   public static boolean isDebugEnabled(String name) {
      return DebugInfo.isDebugEnabled(name);
   }

   /**
    * Encodes the given bytes as Base64 text on one line.
    */
   public static String toBase64Text(byte[] data) throws IOException {
      return new Base64().encode(data, false);
   }
}
