/*
 * Per-thread Logger that either forwards each call to another Logger or formats the message and
 * passes it to a LoggerImpl created lazily. An error gets a new UUID appended to its text and is
 * reported to the error listeners; other levels are dropped unless the matching constructor flag
 * is set. Stack removals requested before the LoggerImpl exists are buffered here and handed over
 * when it is created. Forwarding nests: each forward saves the previous target on a stack, and
 * stopForwarding restores it.
 */
package ifs.fnd.log;

import ifs.fnd.util.SimpleStack;
import ifs.fnd.util.Str;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 This class is an internal class, used only for implementing log output, so it's not
   supposed to be instantiated nor used directly by other classes.
 **/
class StdLogger extends Logger
{
   /**
    * Created by init on the first log, thread-check or internal-logger call.
    */
   private LoggerImpl impl = null;
   protected final ThreadLoggers loggers;
   private final ThreadLoggers.ThreadLogger threadLogger;
   /**
    * Buffer for removals requested before impl exists; it is set to null once handed over.
    */
   private Set<LoggerImpl.RemovalDesc> removals = null;
   private Logger forwardTo = null;
   /**
    * Earlier forward targets, restored in last-in-first-out order.
    */
   private final SimpleStack<Logger> logStack = new SimpleStack<>();

   StdLogger( ThreadLoggers loggers, ThreadLoggers.ThreadLogger threadLogger, String name, boolean warning, boolean info, boolean trace, boolean debug )
   {
      super( name, warning, info, trace, debug );
      this.loggers = loggers;
      this.threadLogger = threadLogger;
   }

   @Override
   public void error( Throwable t, Tags tag, String message, Object... params )
   {
      if (forwardTo != null)
         forwardTo.error( t, tag, message, params );
      else
      {
         // Errors ignore the level flags; errorId is overwritten on each call, so it holds the
         // latest error's GUID.
         errorId = UUID.randomUUID();
         log( LogMgr.Level.ERROR, t, errorId, tag, message, params );
         loggers.notifyErrorListeners( errorId );
      }
   }

   @Override
   public void warning( Throwable t, Tags tag, String message, Object... params )
   {
      // An active forward target takes precedence over this logger's own level flags.
      if (forwardTo != null)
         forwardTo.warning( t, tag, message, params );
      else if (warning)
         log( LogMgr.Level.WARNING, t, null, tag, message, params );
   }

   @Override
   public void info( Throwable t, Tags tag, String message, Object... params )
   {
      if (forwardTo != null)
         forwardTo.info( t, tag, message, params );
      else if (info)
         log( LogMgr.Level.INFO, t, null, tag, message, params );
   }

   @Override
   public void trace( Throwable t, Tags tag, String message, Object... params )
   {
      if (forwardTo != null)
         forwardTo.trace( t, tag, message, params );
      else if (trace)
         log( LogMgr.Level.TRACE, t, null, tag, message, params );
   }

   @Override
   public void debug( Throwable t, Tags tag, String message, Object... params )
   {
      if (forwardTo != null)
         forwardTo.debug( t, tag, message, params );
      else if (debug)
         log( LogMgr.Level.DEBUG, t, null, tag, message, params );
   }

   @Override
   public void removeFromStack( String clsName, String methName )
   {
      // Calls with an empty class name are ignored; later calls go straight to impl once it
      // exists.
      if (!Str.isEmpty( clsName ))
         if (impl != null)
            impl.removeFromStack( clsName, methName );
         else
         {
            if (removals == null)
               removals = new HashSet<>();
            removals.add( new LoggerImpl.RemovalDesc( clsName, methName ) );
         }
   }

   @Override
   public void performThreadCheck( boolean performCheck )
   {
      init();
      impl.performThreadCheck( performCheck );
   }

   @Override
   public void forward( Logger to )
   {
      if (to == null)
         throw new IllegalArgumentException( "Logger must not be null in call to Logger.forward()" );

      if (forwardTo != null)
         logStack.push( forwardTo );
      forwardTo = to;
   }

   @Override
   public boolean isForwarded()
   {
      return forwardTo != null;
   }

   @Override
   public void stopForwarding()
   {
      // For example, forward(A) then forward(B) makes B active with A saved; one stopForwarding
      // returns to A, and a second one stops forwarding.
      forwardTo = logStack.empty() ? null : logStack.pop();
   }

   /**
    * Builds a new Tags from the application name (type APPNAME), this logger's tags and the call's
    * tags, where Tags.add drops duplicates; it returns null when all three are absent.
    */
   private Tags prepareTags( Tags newTags )
   {
      String appName = LogMgr.getApplicationName();
      Tags tags = getTags();

      if (appName == null && tags == null && newTags == null)
         return null;

      Tags clone = new Tags();
      if (appName != null)
         clone.add( appName, "APPNAME" );
      if (tags != null)
         clone.add( tags );
      if (newTags != null)
         clone.add( newTags );

      return clone;
   }

   private void log( LogMgr.Level level, Throwable thrown, UUID guid, Tags tag, String message, Object... params )
   {
      init();
      message = Str.formatMessage( message, params );
      // The GUID is appended after placeholder substitution; a null message becomes just "[Error
      // GUID:...]".
      if (guid != null)
      {
         String guidMsg = "[Error GUID:" + guid + "]";
         message = message == null ? guidMsg : message + " " + guidMsg;
      }
      impl.log( level, thrown, message, prepareTags( tag ) );
   }

   private void init()
   {
      if (impl == null)
      {
         // The buffered removals are passed to the new LoggerImpl and then released.
         impl = newLoggerImpl(name, loggers, threadLogger, removals);
         removals = null;
      }
   }
   
   /**
    * Factory hook, so a subclass can supply a LoggerImpl that overrides the check methods.
    */
   protected LoggerImpl newLoggerImpl(String name, ThreadLoggers loggers, ThreadLoggers.ThreadLogger threadLogger, Set<LoggerImpl.RemovalDesc> removals)
   {
      return new LoggerImpl(name, loggers, threadLogger, removals);
   }

   @Override
   public java.util.logging.Logger getInternalLogger()
   {
      init();
      return impl.getInternalLogger();
   }
}
