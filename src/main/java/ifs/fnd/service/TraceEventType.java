/*
 * Inert trace event type: every other method does nothing and begin() always returns
 * TraceEvent.dummy, so tracing calls record no statistics.
 */
package ifs.fnd.service;

public class TraceEventType
{
   public static final boolean DEBUG = false;

   public static int precision = 3;

   public TraceEventType(String name)
   {
   }

   public void clear()
   {
   }

   public TraceEvent begin()
   {
      return TraceEvent.dummy;
   }

   public static void spoolStatistics()
   {
   }

   public static void spoolStatistics(String mainEventName) throws FndException
   {
   }

   public static void clearStatistics()
   {
   }
}
