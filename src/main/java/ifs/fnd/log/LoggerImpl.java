/*
 * Connects the framework's log levels and per-thread loggers to java.util.logging (JUL). Static
 * methods convert between the two level scales and find or register JUL loggers by category or
 * class-debug name. They also read a level name and encoded tags back out of a record's
 * parameters, which is how the tag filters see them. Each instance wraps one JUL logger. Its log
 * method builds a record carrying the level name and formatted tags, then finds the calling frame
 * by skipping configured stack frames. It hands that one record to the thread's client logger, the
 * server logger and an optional spool stream that is opened once at class load.
 */
package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.service.IfsShutdownHook;
import ifs.fnd.service.Util;
import ifs.fnd.util.Str;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/** @exclude */
class LoggerImpl
{
   /**
    * Category loggers, filled by getLogger(String) whenever a new name maps to a category; it is a
    * concurrent map because getLogger(Category) reads it without holding the class lock.
    */
   private static final Map<LogMgr.Category, java.util.logging.Logger> ifsLoggers = new ConcurrentHashMap<>();
   /**
    * Loggers whose names start with "ifs.Classdebug."; entries are only appended, under the class
    * lock held by getLogger(String).
    */
   private static final List<java.util.logging.Logger> classLoggers = new ArrayList<>();

   /**
    * Maps a JUL level to the nearest framework level at or below its value. For example CONFIG
    * (700) is under INFO (800) but not under FINE (500), so it becomes TRACE, while FINER and
    * FINEST become DEBUG. Null (an inherited JUL level) gives UNDEFINED.
    */
   static LogMgr.Level translateLevel( Level level )
   {
      if (level == null)
         return LogMgr.Level.UNDEFINED;

      int l = level.intValue();
      if (l >= Level.SEVERE.intValue())
         return LogMgr.Level.ERROR;
      else if (l >= Level.WARNING.intValue())
         return LogMgr.Level.WARNING;
      else if (l >= Level.INFO.intValue())
         return LogMgr.Level.INFO;
      else if (l >= Level.FINE.intValue())
         return LogMgr.Level.TRACE;
      else
         return LogMgr.Level.DEBUG;
   }

   /**
    * Inverse mapping, so TRACE goes to FINE and back to TRACE. UNDEFINED and any other unlisted
    * value give null, and setting null on a JUL logger makes it inherit its parent's level.
    */
   static Level translateLevel( LogMgr.Level level )
   {
      if (level == null)
         return null;

      switch (level)
      {
      case ERROR:
         return Level.SEVERE;

      case WARNING:
         return Level.WARNING;

      case INFO:
         return Level.INFO;

      case TRACE:
         return Level.FINE;

      case DEBUG:
         return Level.FINEST;

      default:
         return null;
      }
   }

   /**
    * Parameter 0 is the level name that log stores there; null is returned when there are no
    * parameters or the first one is not a String.
    */
   static String getLevel( LogRecord record )
   {
      Object[] params = record.getParameters();
      return params != null && (params[0] instanceof String) ? (String)params[0] : null;
   }

   /**
    * Parameter 1, when present, holds the string from Tags.format(); null is returned if it is
    * missing or if Tags.parse rejects it for lacking the class-name marker.
    */
   static Tags getTags( LogRecord record )
   {
      Object[] params = record.getParameters();
      if (params == null || params.length < 2 || params[1] == null || !(params[1] instanceof String))
         return null;
      Tags tags = new Tags();
      return tags.parse( (String)params[1] ) ? tags : null;
   }

   /**
    * log always creates records at SEVERE, so this puts back the JUL level matching the name in
    * parameter 0; an unknown or missing name leaves the record's level as it is.
    */
   static void applyLevel( LogRecord record )
   {
      String level = getLevel( record );
      if (level != null)
         switch (level)
         {
         case "ERROR":
            record.setLevel( Level.SEVERE );
            break;

         case "WARNING":
            record.setLevel( Level.WARNING );
            break;

         case "INFO":
            record.setLevel( Level.INFO );
            break;

         case "TRACE":
            record.setLevel( Level.FINE );
            break;

         case "DEBUG":
            record.setLevel( Level.FINEST );
            break;
         }
   }

   /**
    * The JUL logger registered by getLogger(String) when the LogManager has none under that name;
    * each handler removal first runs IfsShutdownHook.startHooks().
    */
   private static class LoggerWrapper extends java.util.logging.Logger
   {
      LoggerWrapper( String name )
      {
         super( name, null );
      }

      @Override
      public void removeHandler( Handler handler ) throws SecurityException
      {
         IfsShutdownHook.startHooks();
         super.removeHandler( handler );
      }
   }

   /**
    * Spool stream and its formatter, each assigned once at class load; a null stream means log
    * skips spooling.
    */
   private static final PrintStream lros;
   private static final IfsFormatter lrfmt;

   static
   {
      PrintStream ps = null;
      IfsFormatter fmt = null;
      try
      {
         // The property "console" (in any case) spools to System.out. Any other non-empty value is
         // a file path, opened for appending in UTF-8 with autoflush off. Unset or empty leaves
         // spooling off.
         String fileName = System.getProperty( "fndext.logRecordSpoolFile" );
         if ("console".equalsIgnoreCase( fileName ))
         {
            ps = System.out;
            fmt = new ConsoleFormatter( false );
         }
         else if (!Str.isEmpty( fileName ))
         {
            // A fresh LogRecord carries the current thread's JUL id, which replaces each "~T" in
            // the path; for example "spool~T.log" on thread 12 becomes "spool12.log".
            LogRecord tmp = new LogRecord( Level.ALL, null );
            String threadId = String.valueOf( tmp.getThreadID() );
            ps = new PrintStream( new FileOutputStream( fileName.replace( "~T", threadId ), true ), false, "UTF-8" );
            fmt = new TextFileFormatter( true );
         }
      }
      catch (FileNotFoundException | UnsupportedEncodingException | RuntimeException any)
      {
         System.err.println( "Error when trying to enable Log Record spooling:\n" + Util.getStackTrace( any ) );
         // Any failure is reported on System.err and leaves the stream null, so spooling stays off
         // instead of class loading failing.
         ps = null;
      }
      lros = ps;
      lrfmt = fmt;
   }

   /**
    * Synchronized so that two threads asking for the same new name register only one logger. When
    * the name has no category and lacks the "ifs.Classdebug." prefix, FndRuntimeException is
    * thrown after the logger has already been added to the LogManager.
    */
   static synchronized java.util.logging.Logger getLogger( String name )
   {
      LogManager manager = LogManager.getLogManager();
      java.util.logging.Logger result = manager.getLogger( name );

      if (result == null)
      {
         result = new LoggerWrapper( name );
         manager.addLogger( result );
         // Re-reads from the manager, so the caller gets whatever logger the manager holds under
         // this name.
         result = manager.getLogger( name );

         LogMgr.Category cat = LogMgr.Category.get( name );
         if (cat == null)
         {
            if (name.startsWith( "ifs.Classdebug." ))
               classLoggers.add( result );
            else
               throw new FndRuntimeException( "Expected Class Logger, but found [&1]", name );
         }
         else
            ifsLoggers.put( cat, result );
      }
      return result;
   }

   /**
    * Lock-free lookup in the category map first; a miss falls back to the synchronized lookup by
    * the category's logger name, which also fills the map.
    */
   private static java.util.logging.Logger getLogger( LogMgr.Category category )
   {
      java.util.logging.Logger logger = ifsLoggers.get( category );
      if (logger == null)
         logger = getLogger( category.loggerName );
      return logger;
   }

   static LogMgr.Level getDefaultLevel( LogMgr.Category category )
   {
      return translateLevel( getLogger( category ).getLevel() );
   }

   static void setDefaultLevel( LogMgr.Category category, LogMgr.Level level )
   {
      getLogger( category ).setLevel( translateLevel( level ) );
   }

   /**
    * JUL logger for this instance's name; it receives the server-side copy of each record and the
    * wrong-thread errors.
    */
   java.util.logging.Logger logger         = null;
   ThreadLoggers            loggers;
   private final ThreadLoggers.ThreadLogger threadLogger;
   /**
    * Class and method pairs that inferCaller skips; RemovalDesc equality makes repeated entries
    * collapse to one.
    */
   private final Set<RemovalDesc> removals = new HashSet<>();
   /**
    * When false, checkCurrentThread skips the owning-thread comparison.
    */
   private boolean          checkThread    = true;

   LoggerImpl( String name, ThreadLoggers loggers, ThreadLoggers.ThreadLogger threadLogger, Set<RemovalDesc> removals )
   {
      // The static lookup throws for a name that is neither a category nor prefixed
      // "ifs.Classdebug.".
      this.logger = getLogger(name);

      this.loggers = loggers;
      this.threadLogger = threadLogger;
      // these are the default methods to be removed !
      removeFromStack( "ifs.fnd.log.Logger", null );
      removeFromStack( "ifs.fnd.log.StdLogger", null );
      removeFromStack( "ifs.fnd.log.TimingsLogger", null );
      removeFromStack( "ifs.fnd.base.FndDebug", null );
      removeFromStack( "ifs.fnd.soapgateway.Log", null );
      removeFromStack( "ifs.fnd.services.plsqlserver.service.PlsqlUtil", null );
      removeFromStack( "ifs.fnd.services.plsqlserver.service.RequestContext", null );
      removeFromStack( "ifs.fnd.sf.license.FndLicenseStorage", "startDebug" );
      removeFromStack( "ifs.fnd.sf.license.FndLicenseStorage", "endDebug" );

      // Removals that StdLogger collected before this instance existed are merged after the
      // defaults.
      if (removals != null && removals.size() > 0)
         this.removals.addAll( removals );
   }

   void log( LogMgr.Level level, Throwable thrown, String message, Tags tag )
   {
      checkCurrentThread();

      if (checkLevel( level ))
      {
         // The record is always created at SEVERE, so the JUL loggers' own level checks pass
         // unless a logger is OFF. Routing is decided by the check methods below, and applyLevel
         // can put back the true level from parameter 0.
         LogRecord lr = new LogRecord( Level.SEVERE, message );
         inferCaller( lr );
         if (thrown != null)
            lr.setThrown( thrown );

         // The array has one slot without tags, so getTags sees a length under 2 and returns null.
         Object[] params = new Object[tag != null ? 2 : 1];
         params[0] = level.toString();
         if (tag != null)
            params[1] = tag.format();
         lr.setParameters( params );

         // One record is shared by the client logger, the server logger and the spool. The logger
         // name is overwritten before each hand-off.
         if (checkClientLogger( level ))
         {
            lr.setLoggerName( loggers.clientLogger.getName() );
            loggers.clientLogger.log( lr );
         }

         if (checkServerLogger( level ))
         {
            lr.setLoggerName( logger.getName() );
            logger.log( lr );
         }

         // Spooling happens only when the subclass hook allows it and the static initializer
         // opened a stream.
         if (checkSpoolRecord() && lros != null)
            spoolLogRecord( lr );
      }
   }

   /**
    * Subclass hook run before any record is built; the base class accepts every level.
    */
   protected boolean checkLevel( LogMgr.Level level )
   {
      return true;
   }

   protected boolean checkClientLogger( LogMgr.Level level )
   {
      // The record passes when its index is not above the larger of the thread's and the global
      // level indexes; for example, with a thread index of 2 and a global index of 4, every level
      // up to index 4 passes.
      return level.index <= Math.max( threadLogger.level.index, loggers.globalLevel.index );
   }

   protected boolean checkServerLogger( LogMgr.Level level )
   {
      // The server logger uses only the thread logger's setLevel and ignores the global level.
      return level.index <= threadLogger.setLevel.index;
   }

   protected boolean checkSpoolRecord()
   {
      return true;
   }

   /**
    * Locks the shared stream so lines from concurrent threads are not interleaved.
    */
   private void spoolLogRecord( LogRecord record )
   {
      synchronized (lros)
      {
         lros.println( "LR: " + lrfmt.format( record ) );
      }
   }

   final void performThreadCheck( boolean performCheck )
   {
      checkThread = performCheck;
   }

   /**
    * Compares the thread id stored in ThreadLoggers with the caller's id. On a mismatch it logs an
    * ERROR with the current stack directly to the server logger, and the caller's own message is
    * still logged afterwards.
    */
   final void checkCurrentThread()
   {
      if (!checkThread)
         return;

      long currentThread = Thread.currentThread().getId();
      long threadId = loggers.threadId;
      if (threadId != currentThread)
      {
         Throwable t = new Throwable();
         String msg = Str.formatMessage( "Logger initiated for thread #&1 is used in thread #&2 in:\n&3", new Object[]{threadId, currentThread, Util.getStackTrace( t )} );
         logger.log( LoggerImpl.translateLevel( LogMgr.Level.ERROR ), msg );
      }
   }

   /**
    * A null or empty method name makes the entry skip every method of the class.
    */
   final void removeFromStack( String clsName, String methName )
   {
      removals.add( new RemovalDesc( clsName, methName ) );
   }

   /**
    * Value type held in hash sets; an empty method name is stored as null, so "" and null compare
    * equal.
    */
   static class RemovalDesc
   {
      private final String className;
      private final String methodName;

      RemovalDesc( String clsName, String methName )
      {
         className = clsName;
         methodName = Str.isEmpty( methName ) ? null : methName;
      }

      @Override
      public boolean equals( Object obj )
      {
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         final RemovalDesc other = (RemovalDesc)obj;
         if ((this.className == null) ? (other.className != null) : !this.className.equals( other.className ))
            return false;
         if ((this.methodName == null) ? (other.methodName != null) : !this.methodName.equals( other.methodName ))
            return false;
         return true;
      }

      @Override
      public int hashCode()
      {
         // Combines both fields with the multiplier 61, counting a null field as 0.
         int hash = 3;
         hash = 61 * hash + (this.className != null ? this.className.hashCode() : 0);
         hash = 61 * hash + (this.methodName != null ? this.methodName.hashCode() : 0);
         return hash;
      }

   }

   java.util.logging.Logger getInternalLogger()
   {
      return logger;
   }

   protected void inferCaller( LogRecord lr )
   {
      // skip frames up to StdLogger, then the first frame not listed in removals is the caller
      StackTraceElement stack[] = (new Throwable()).getStackTrace();
      // If StdLogger is not on the stack, ix runs to the end and the record keeps no source class
      // or method.
      int ix = 0;
      while (ix < stack.length)
      {
         StackTraceElement frame = stack[ix];
         String cname = frame.getClassName();
         if ("ifs.fnd.log.StdLogger".equals( cname ))
            break;
         ix++;
      }

      // The set is copied to an array once per call, and the array is scanned for each frame.
      RemovalDesc[] arr = new RemovalDesc[removals.size()];
      arr = removals.toArray( arr );

      // The StdLogger frame itself is skipped here too, because it is among the default removals.
      while (ix < stack.length)
      {
         StackTraceElement frame = stack[ix];
         String cname = frame.getClassName();
         String mname = frame.getMethodName();
         int lineNo = frame.getLineNumber();

         boolean gotoNext = false;
         // A frame is skipped when its class matches an entry and that entry has no method or the
         // same method name.
         for (int i = 0; i < arr.length && !gotoNext; i++)
            if (cname.equals( arr[i].className ) && (arr[i].methodName == null || mname.equals( arr[i].methodName )))
               gotoNext = true;
         if (gotoNext)
         {
            ix++;
            continue;
         }
         lr.setSourceClassName( cname );
         lr.setSourceMethodName( lineNo > 0 ? mname + ":" + lineNo : mname );
         break;
      }
   }
}
