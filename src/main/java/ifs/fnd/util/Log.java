package ifs.fnd.util;

import ifs.fnd.log.LogMgr;

/**
 * Debug output of the util classes through the framework logger.
 */
final class Log {

   private Log() {
   }

   /**
    * Tells if debug output is enabled for the given object.
    */
   static boolean on(Object obj) {
      return LogMgr.getFrameworkLogger().debug;
   }

   /**
    * Writes a debug line naming the object's class and the method.
    */
   static void put(Object obj, String method, String text) {
      LogMgr.getFrameworkLogger().debug("&1.&2: &3", obj.getClass().getName(), method, text);
   }
}
