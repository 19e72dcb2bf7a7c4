/*
 * Inert trace event: end() does nothing, isEnabled() is always false, and begin() returns the
 * shared dummy.
 */
package ifs.fnd.service;

public class TraceEvent
{
   public static final boolean DEBUG = false;

   public static boolean statisticsEnabled = false;

   static TraceEvent dummy = new TraceEvent(null);

   TraceEvent(TraceEventType type)
   {
   }

   public void end()
   {
   }

   public static boolean isEnabled()
   {
      return false;
   }
}
