/*
 * Keeps debug flags read from files of name=value lines, held apart per thread context class
 * loader. init records one file name per loader key and loads it once, isDebugEnabled and
 * fetchClasses look up entries prefixed with that key and '^', and reloadFile clears every flag
 * and rereads each recorded file. loadFile is only called from synchronized methods, so the shared
 * maps are filled under the class lock.
 */
package ifs.fnd.service;

import ifs.fnd.util.Str;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class DebugInfo {

   /**
    * Maps each loader key from getKey to the debug file name registered for it.
    */
   private static HashMap<String, String> DEBUGINF_FILES;
   /**
    * Flag values keyed by loader key, '^' and flag name, so a line Foo=TRUE is stored as "<loader
    * key>^Foo" with value TRUE.
    */
   private static HashMap<String, String> DEBUGFLAGS;
   /**
    * Raw lines of the most recently loaded file, joined with a trailing space after each.
    */
   private static String DEBUGFLAGS_STRING = "";

   public static final boolean DEBUG = Util.isDebugEnabled(DebugInfo.class.getName());

   private DebugInfo() {
   }
   /**
    *  @param filename Name of the debuginf file
    */
   public static synchronized void init(String filename) {
      if (DEBUGINF_FILES == null)
        DEBUGINF_FILES = Util.newHashMap();
      if (DEBUGFLAGS == null)
        DEBUGFLAGS = Util.newHashMap(200);
      String key = getKey();
      String fname =  DEBUGINF_FILES.get(key);
      // A key that already has a file name keeps it, so later calls from the same loader with
      // another name load nothing.
      if (Str.isEmpty(fname))
      {
         DEBUGINF_FILES.put (key,filename);
         loadFile(key,filename);
      }
   }

   public static synchronized String getDebugFileName() {
      if (DEBUGINF_FILES == null)
         return null;
      return DEBUGINF_FILES.get(getKey());
   }

   public static synchronized boolean isDebugEnabled (String param) {
      if (DEBUGFLAGS == null)
         return false;
      String value = DEBUGFLAGS.get(getKey() + '^' + param);
      // Only the exact upper-case value TRUE enables a flag; a missing flag or any other value
      // gives false.
      return "TRUE".equals(value);
   }


   public static synchronized void reloadFile() {
      if (DEBUGFLAGS == null || DEBUGINF_FILES == null)
         return;
      DEBUGFLAGS.clear();
      Iterator<String> keys = DEBUGINF_FILES.keySet().iterator();
      while (keys.hasNext()) {
         String key = keys.next();
         loadFile (key,DEBUGINF_FILES.get(key));
      }
   }


   private static String getKey() {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // The identity hash keeps two loaders of the same class apart.
      return cl.getClass().getName() + "@" + System.identityHashCode(cl);
   }

 private static void loadFile (String hashKey, String fileName){
      InputStreamReader isr = null;
      BufferedReader   debugData = null;
      try {
         File dicFile = new File(fileName);
         try {
            isr = new InputStreamReader(new FileInputStream(dicFile),"UTF8");
          } catch (UnsupportedEncodingException e) {
            return;
          }
         debugData  = new BufferedReader(isr);
         String line = debugData.readLine();
         DEBUGFLAGS_STRING = "";
         // Reading stops at end of file or at the first empty line.
         while (!Str.isEmpty(line)) {
            DEBUGFLAGS_STRING = DEBUGFLAGS_STRING+line+" ";
            int div = line.indexOf('=');
            // A line without '=' ends loading; flags read before it stay in place.
            if (div < 0)
               return;
            String key = hashKey+"^"+line.substring(0, div);
            // Only the first '=' splits, so a=b=c stores value "b=c" under flag a.
            String value = line.substring(div+1);
            DEBUGFLAGS.put(key,value);
            line = debugData.readLine();
         }
      } catch (IOException e) {
      } finally {
         try {
            if (debugData != null)
               debugData.close();
         } catch(IOException e ) {
            debugData = null;
         }
      }
   }



   public static synchronized Enumeration fetchClasses() {
      if (DEBUGFLAGS == null)
         return Collections.emptyEnumeration();
      String key = getKey() + '^';
      List<String> classes = Util.newArrayList();
      Iterator<String> keys = DEBUGFLAGS.keySet().iterator();
      while (keys.hasNext())
      {
         String currKey = keys.next();
         // Only flags of the calling loader are listed, with the loader prefix cut off.
         if (currKey.startsWith(key))
            classes.add (currKey.substring(key.length()));
      }
      return Collections.enumeration(classes);
   }

   public static String getFlags() {
      return DEBUGFLAGS_STRING;
   }


}
