/*
 * Reads the JVM property ifs.startupProperty once, when the class loads, and splits it on commas
 * into group:name=value entries. Each entry goes by its group: system entries become JVM system
 * properties, and logging and ifs entries are collected into two name-sorted maps returned by the
 * getters. NODE_ID is read before parsing, so a system entry for ifs.nodeId does not change it.
 */
package ifs.fnd.service;

import ifs.fnd.util.Str;

import java.util.Map;
import java.util.TreeMap;

public final class IfsSystemProperty
{
   // ***************************************************
   // PUBLIC
   // ***************************************************

   public static final String NODE_ID;
   public static final String STARTUP_PROPERTY;


   /**
    * Returns the shared map built in the static block itself, not a copy.
    */
   public static Map<String,String> getLoggingStartupProperties()
   {
      return LOGGING_STARTUP_PROPERTIES;
   }

   public static Map<String,String> getIfsStartupProperties()
   {
      return IFS_STARTUP_PROPERTIES;
   }

   // ***************************************************
   // PRIVATE
   // ***************************************************

   // Overall IFS Properties
   private static final Map<String, String> LOGGING_STARTUP_PROPERTIES;
   private static final Map<String, String> IFS_STARTUP_PROPERTIES;


   static
   {
      // System Properties used for overall IFS Properties
      NODE_ID            = System.getProperty("ifs.nodeId");
      // With the empty default, split yields one empty entry, which has no colon and is skipped,
      // so both maps stay empty.
      STARTUP_PROPERTY   = System.getProperty("ifs.startupProperty", "");

      log("Parsing System property ifs.startupProperty [" + STARTUP_PROPERTY + "]");

      Map<String, String> loggingMap = new TreeMap<>();
      Map<String, String>   ifsMap   = new TreeMap<>();

      String[] defs = STARTUP_PROPERTY.split(",");

      for( String def : defs )
      {
         // Splitting is on the first colon and then the first equals sign, so the value may itself
         // contain either character. For example, " Logging: level = FINE=x" gives group
         // "logging", name "level" and value "FINE=x".
         int colon = def.indexOf(':');
         if( colon < 0 )
            continue; // No prefix specifying the type

         String group = def.substring(0, colon).trim().toLowerCase();
         if( Str.isEmpty(group) )
            continue;

         String prop = def.substring(colon + 1).trim();
         int equals = prop.indexOf('='); // No attribute value
         if( equals < 0 )
            continue;

         String name = prop.substring(0, equals).trim();
         String value = prop.substring(equals + 1).trim();

         if( Str.isEmpty(name) || Str.isEmpty(value) ) // ignore undefined
            continue;

         // Groups other than these three are ignored. A repeated name is overwritten by its later
         // entry.
         switch( group )
         {
            case "system"  :
                              log("Setting startup System Property: " + prop);
                              System.setProperty(name, value);
                              break;

            case "logging" :
                              log("Found startup Logging Property: " + prop);
                              loggingMap.put(name, value);
                              break;

            case "ifs"     :
                              log("Found startup IFS Property: " + prop);
                              ifsMap.put(name, value);
                              break;
         }
      }

      LOGGING_STARTUP_PROPERTIES = loggingMap;
      IFS_STARTUP_PROPERTIES     = ifsMap;
   }


   private static void log( String line )
   {
      System.out.println("IfsSystemProperty: > " + line);
   }
}
