/*
 * Holds one thread's logging state: a logger cache per category, loggers per class name, a client
 * output logger and error listeners. A category's effective level is whichever has the highest
 * index among ERROR, the parent default, the category default, a global level and a per-category
 * thread level. getLogger builds a StdLogger or TimingsLogger whose flags are fixed from that
 * level, then caches it. The level setters call checkLevel, which drops a cached logger when its
 * effective level has moved, so the next get rebuilds it. Class loggers are cached by class name,
 * and that cache is discarded once LoggerConfig's sequence number advances.
 */
package ifs.fnd.log;

import ifs.fnd.log.LogMgr.Category;
import ifs.fnd.log.LogMgr.Level;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class ThreadLoggers
{
   /**
    * A java.util.logging logger that sends records only to its own ClientHandler. It is built
    * directly instead of through Logger.getLogger, so it is not registered with the LogManager.
    */
   static class ClientLogger extends java.util.logging.Logger
   {
      private final ClientHandler handler = new ClientHandler();
      
      ClientLogger()
      {
         super("ClientLogger", null);
         
         // The handler and the logger both accept ALL levels, so every record reaches the output.
         // Turning off parent handlers keeps records away from the root logger's console handler.
         handler.setFormatter(new ClientFormatter());
         handler.setLevel(java.util.logging.Level.ALL);
         addHandler(handler);
         setUseParentHandlers(false);
         setLevel(java.util.logging.Level.ALL);
      }
      
      void setClientOutput(LoggerOutput output)
      {
         handler.setOutput(output);
      }
   }

   /**
    * Passes each formatted record to whatever LoggerOutput is currently set. With no output set,
    * records are dropped without error.
    */
   static class ClientHandler extends Handler
   {
      private LoggerOutput output;
      
      void setOutput(LoggerOutput output)
      {
         this.output = output;
      }

      @Override
      public void publish(LogRecord record)
      {
         if (output != null)
            output.put(getFormatter().format(record));
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
   }

   /**
    * Builds one text entry per record: a short timestamp, a space, the level, a space, the source
    * method, then the message and a newline, followed by any throwable.
    */
   static class ClientFormatter extends IfsFormatter
   {
      @Override
      public String format(LogRecord record)
      {
         StringBuilder buf = new StringBuilder();

         formatShortTimestamp(buf, record);
         buf.append(' ');
        
         formatLevel(buf, record);
         buf.append(' ');
        
         formatSourceMethod(buf, record);
         
         buf.append(formatMessage(record))
            .append(NL);
        
         formatThrowable(buf, record);
         
         return buf.toString();
      }
   }
   
   /**
    * An inner class, so levelToSet can read the enclosing object's globalLevel. logger caches the
    * built logger, and setLevel is the effective level it was built with.
    */
   class ThreadLogger
   {
      Level defLevel = Level.UNDEFINED;
      Level level = Level.UNDEFINED;
      Logger logger = null;
      Level setLevel = Level.UNDEFINED;
   
      private ThreadLogger()
      {
      }
   
      private Logger newLogger(Category id)
      {
         if (id.index <= 0 && id.index >= 50)
            throw new AssertionError("Category [" + id + "] not allowed here");
         
         // setLevel is recorded so that checkLevel can later tell whether the effective level has
         // moved. Each flag is true when the effective index is at least that level's index, so a
         // higher effective index turns on every flag whose threshold it reaches.
         setLevel = levelToSet();
         boolean warning = setLevel.index >= Level.WARNING.index;
         boolean info = setLevel.index >= Level.INFO.index;
         boolean trace = setLevel.index >= Level.TRACE.index;
         boolean debug = setLevel.index >= Level.DEBUG.index;
         return id == Category.TIMINGS ?
            new TimingsLogger(ThreadLoggers.this, this, id.loggerName, warning, info, trace, debug)
            : 
            new StdLogger(ThreadLoggers.this, this, id.loggerName, warning, info, trace, debug);
      }
   
      private Level levelToSet()
      {
         // ERROR is the floor. Each later source replaces the result only when its index is
         // strictly greater, so the result is the maximum by index. For example, if every source
         // is UNDEFINED except a per-category level above ERROR, that per-category level wins.
         Level newLevel = Level.ERROR;
         Level l = LoggerImpl.getDefaultLevel(Category.PARENT);
         if (l.index > Level.UNDEFINED.index)
            newLevel = l;
         if (defLevel.index > newLevel.index)
            newLevel = defLevel;
         if (globalLevel.index > newLevel.index)
            newLevel = globalLevel;
         if (level.index > newLevel.index)
            newLevel = level;
         return newLevel;
      }
   
      private void checkLevel()
      {
         // Level is compared by reference. A changed effective level drops the cached logger,
         // because its flags were fixed when it was built.
         if (logger != null && setLevel != levelToSet())
            logger = null;
      }
   
      void checkDefaultLevel(Level newLevel)
      {
         // An unchanged default returns early, so repeated getLogger calls cost nothing when the
         // default is stable.
         if (newLevel == defLevel)
            return;
         defLevel = newLevel;
         checkLevel();
      }
   
      private Level checkLevel(Level newLevel)
      {
         // Returns setLevel, the level from the last newLogger call, not a freshly computed level.
         // A caller that changes the level therefore sees the effective level in force before the
         // next rebuild.
         if (newLevel != level)
         {
            level = newLevel;
            checkLevel();
         }
         return setLevel;
      }
   }

   class CatLoggers
   {
      // one entry per category with index 1..49, stored at index - 1
      private final ThreadLogger[] loggers;
      
      private CatLoggers()
      {
         List<ThreadLogger> list = new ArrayList<>();
         for (Category cat : Category.values())
            if (cat.index > 0 && cat.index < 50)
               list.add(new ThreadLogger());
      
         loggers = list.toArray(new ThreadLogger[list.size()]);
      }
      
      private ThreadLogger getLogger(Category cat)
      {
         // Relies on the category indexes in 1..49 being contiguous from 1, so that index - 1
         // matches the position the constructor filled.
         if (cat.index > 0 && cat.index < 50)
            return loggers[cat.index - 1];
         throw new AssertionError("Category [" + cat + "] not allowed here");
      }

      void setDefaultLevels()
      {
         // Writes defLevel directly, without the invalidation that checkDefaultLevel performs.
         for (Category cat : Category.values())
            if (cat.index > 0 && cat.index < 50)
               loggers[cat.index - 1].defLevel = LoggerImpl.getDefaultLevel(cat);
      }
      
      private void reset()
      {
         // Writes level directly without invalidating, so callers must follow with
         // checkAllLoggers, as ThreadLoggers.reset does.
         for (ThreadLogger logger : loggers)
            logger.level = Level.UNDEFINED;
      }
   
      private void checkAllLoggers()
      {
         for (ThreadLogger logger : loggers)
            logger.checkLevel();
      }
   }
   
   /**
    * Shared by all categories through levelToSet. UNDEFINED means it does not raise any category.
    */
   Level globalLevel = Level.UNDEFINED;
   final CatLoggers loggers = new CatLoggers();
   final ClientLogger clientLogger = new ClientLogger();
   /**
    * Created lazily on the first class logger. classLoggersSeq holds the LoggerConfig sequence
    * seen when the cache was last dropped.
    */
   private Map<String, Logger> classLoggers = null;
   private int classLoggersSeq = 0;
   final List<ErrorListener> errorListeners = new ArrayList<>();
   /**
    * The id of the thread that constructed this object, not necessarily the thread that calls it
    * later.
    */
   final long threadId = Thread.currentThread().getId();
   private Logger lastCheckedLogger;
   
   ThreadLoggers()
   {
      LoggerConfig.synchronizeClassLogLevels();
   }

   //
   // Client logger
   //

   public void registerLoggerOutput(LoggerOutput output)
   {
      // Replaces any previous output; this handler holds only one output at a time.
      clientLogger.setClientOutput(output);
   }
   
   public void unregisterLoggerOutput(LoggerOutput output)
   {
      clientLogger.setClientOutput(null);
   }

   //
   // Get level
   //
   
   public Level getDatabaseLevel2()
   {
      // Computes the effective level now, rather than reading the level stored when the logger was
      // built. Each *Level2 getter below does the same for its category, and each int getter
      // returns that level's index.
      return loggers.getLogger(Category.DATABASE).levelToSet();
   }
   
   public int getDatabaseLevel()
   {
      return getDatabaseLevel2().index;
   }

   public Level getApplicationLevel2()
   {
      return loggers.getLogger(Category.APPLICATION).levelToSet();
   }
   
   public int getApplicationLevel()
   {
      return getApplicationLevel2().index;
   }

   public Level getFrameworkLevel2()
   {
      return loggers.getLogger(Category.FRAMEWORK).levelToSet();
   }
   
   public int getFrameworkLevel()
   {
      return getFrameworkLevel2().index;
   }

   public Level getGatewayLevel2()
   {
      return loggers.getLogger(Category.GATEWAY).levelToSet();
   }
   
   public int getGatewayLevel()
   {
      return getGatewayLevel2().index;
   }

   public Level getCallSequenceLevel2()
   {
      return loggers.getLogger(Category.CALLSEQUENCE).levelToSet();
   }
   
   public int getCallSequenceLevel()
   {
      return getCallSequenceLevel2().index;
   }

   public Level getRequestLevel2()
   {
      return loggers.getLogger(Category.REQUEST).levelToSet();
   }
   
   public int getRequestLevel()
   {
      return getRequestLevel2().index;
   }

   public Level getResponseLevel2()
   {
      return loggers.getLogger(Category.RESPONSE).levelToSet();
   }
   
   public int getResponseLevel()
   {
      return getResponseLevel2().index;
   }

   public Level getSecurityLevel2()
   {
      return loggers.getLogger(Category.SECURITY).levelToSet();
   }
   
   public int getSecurityLevel()
   {
      return getSecurityLevel2().index;
   }

   public Level getIntegrationLevel2()
   {
      return loggers.getLogger(Category.INTEGRATION).levelToSet();
   }
   
   public int getIntegrationLevel()
   {
      return getIntegrationLevel2().index;
   }
   
   public Level getBatchProcessorLevel2()
   {
      return loggers.getLogger(Category.BATCHPROCESSOR).levelToSet();
   }
   
   public int getBatchProcessorLevel()
   {
      return getBatchProcessorLevel2().index;
   }
   
   //
   // Get loggers
   //
   
   public Logger getDatabaseLogger()
   {
      // Each category getter below goes through getLogger, which returns the cached logger or
      // builds a new one.
      return getLogger(Category.DATABASE);
   }

   public Logger getApplicationLogger()
   {
      return getLogger(Category.APPLICATION);
   }

   public Logger getFrameworkLogger()
   {
      return getLogger(Category.FRAMEWORK);
   }

   public Logger getGatewayLogger()
   {
      return getLogger(Category.GATEWAY);
   }

   public Logger getCallSequenceLogger()
   {
      return getLogger(Category.CALLSEQUENCE);
   }
   
   public Logger getRequestLogger()
   {
      return getLogger(Category.REQUEST);
   }

   public Logger getResponseLogger()
   {
      return getLogger(Category.RESPONSE);
   }

   public Logger getSecurityLogger()
   {
      return getLogger(Category.SECURITY);
   }

   public Logger getIntegrationLogger()
   {
      return getLogger(Category.INTEGRATION);
   }

   public Logger getBatchProcessorLogger()
   {
      return getLogger(Category.BATCHPROCESSOR);
   }

   public TimingsLogger getTimingsLogger()
   {
      // The cast holds because newLogger builds a TimingsLogger for exactly this category.
      return (TimingsLogger)getLogger(Category.TIMINGS);
   }
   
   public Logger getClassLogger(Class cls)
   {
      String name = cls.getName();
      // An UNDEFINED class level means no logging for the class, so the shared dummy logger is
      // returned and nothing is cached.
      Level level = LoggerConfig.getClassLogLevel(name);
      
      if (level == Level.UNDEFINED)
         return LogMgr.DUMMY_LOGGER;
      
      Logger logger = classLoggers == null ? null : classLoggers.get(name);
      
      // A forwarded cached logger is returned before the sequence check, so it survives
      // configuration changes.
      if (logger != null && logger.isForwarded())
         return logger;
      
      // A newer configuration sequence discards the whole cache and re-reads this class's level,
      // so a fresh ClassLogger is built below. When the cache is still null, the stored sequence
      // is not updated here.
      if (classLoggers != null && classLoggersSeq < LoggerConfig.getClassLogLevelsSeq())
      {
         classLoggers = null;
         classLoggersSeq = LoggerConfig.getClassLogLevelsSeq();
         level = LoggerConfig.getClassLogLevel(name);
      }
      
      if (classLoggers != null && logger != null)
         return logger;
      
      logger = new ClassLogger(this, name, level);
      if (classLoggers == null)
         classLoggers = new HashMap<>();
      classLoggers.put(name, logger);
      return logger;
   }

   //
   // Error listeners
   //

   public void registerErrorListener(ErrorListener listener)
   {
      // ArrayList allows duplicates, so a listener registered twice is notified twice, and
      // unregistering removes only one occurrence.
      errorListeners.add(listener);
   }

   public boolean unregisterErrorListener(ErrorListener listener)
   {
      return errorListeners.remove(listener);
   }

   void notifyErrorListeners(UUID guid)
   {
      // Listeners are called in registration order on the calling thread. An exception from one
      // listener stops the rest.
      for (ErrorListener listener : errorListeners)
         listener.notify(guid);
   }

   //
   // Last checked logger
   //
   
   public void setLastCheckedLogger(Logger logger)
   {
      // Only stored and returned; no method shown here reads it otherwise.
      lastCheckedLogger = logger;
   }

   public Logger getLastCheckedLogger()
   {
      return lastCheckedLogger;
   }
   
   //
   // Set level
   //
   
   public Level setDatabaseLevel(Level level)
   {
      // Stores the per-category thread level and returns the level the category's logger was last
      // built with. Each per-category setter below works the same way, and each int overload
      // converts through Level.get and returns an index.
      return loggers.getLogger(Category.DATABASE).checkLevel(level);
   }
   
   public int setDatabaseLevel(int level)
   {
      return setDatabaseLevel(Level.get(level)).index;
   }

   public Level setApplicationLevel(Level level)
   {
      return loggers.getLogger(Category.APPLICATION).checkLevel(level);
   }
   
   public int setApplicationLevel(int level)
   {
      return setApplicationLevel(Level.get(level)).index;
   }
   
   public Level setFrameworkLevel(Level level)
   {
      return loggers.getLogger(Category.FRAMEWORK).checkLevel(level);
   }
   
   public int setFrameworkLevel(int level)
   {
      return setFrameworkLevel(Level.get(level)).index;
   }
   
   public Level setGatewayLevel(Level level)
   {
      return loggers.getLogger(Category.GATEWAY).checkLevel(level);
   }
   
   public int setGatewayLevel(int level)
   {
      return setGatewayLevel(Level.get(level)).index;
   }

   public Level setCallSequenceLevel(Level level)
   {
      return loggers.getLogger(Category.CALLSEQUENCE).checkLevel(level);
   }
   
   public int setCallSequenceLevel(int level)
   {
      return setCallSequenceLevel(Level.get(level)).index;
   }
   
   public Level setRequestLevel(Level level)
   {
      return loggers.getLogger(Category.REQUEST).checkLevel(level);
   }
   
   public int setRequestLevel(int level)
   {
      return setRequestLevel(Level.get(level)).index;
   }

   public Level setResponseLevel(Level level)
   {
      return loggers.getLogger(Category.RESPONSE).checkLevel(level);
   }

   public int setResponseLevel(int level)
   {
      return setResponseLevel(Level.get(level)).index;
   }
   
   public Level setSecurityLevel(Level level)
   {
      return loggers.getLogger(Category.SECURITY).checkLevel(level);
   }
   
   public int setSecurityLevel(int level)
   {
      return setSecurityLevel(Level.get(level)).index;
   }

   public Level setIntegrationLevel(Level level)
   {
      return loggers.getLogger(Category.INTEGRATION).checkLevel(level);
   }

   public int setIntegrationLevel(int level)
   {
      return setIntegrationLevel(Level.get(level)).index;
   }

   public Level setBatchProcessorLevel(Level level)
   {
      return loggers.getLogger(Category.BATCHPROCESSOR).checkLevel(level);
   }

   public int setBatchProcessorLevel(int level)
   {
      return setBatchProcessorLevel(Level.get(level)).index;
   }
   
   public Level setTimingsLevel(Level level)
   {
      return loggers.getLogger(Category.TIMINGS).checkLevel(level);
   }
   
   public Level setLevel(Level level)
   {
      // Setting the same level again returns that level instead of the old one, which is equal to
      // it anyway.
      if (globalLevel == level)
         return level;
      
      Level oldLevel = globalLevel;
      globalLevel = level;
      // The global level feeds every category's levelToSet, so every cached logger is rechecked.
      loggers.checkAllLoggers();
      return oldLevel;
   }
   
   public int setLevel(int level)
   {
      return setLevel(Level.get(level)).index;
   }
   
   //
   // Other methods
   //
   
   void reset()
   {
      // Clears the global level and the per-category thread levels, but keeps the category
      // defaults. checkAllLoggers must run afterwards because loggers.reset does not invalidate
      // anything.
      globalLevel = Level.UNDEFINED;
      loggers.reset();
      loggers.checkAllLoggers();
   }

   private Logger getLogger(Category id)
   {
      ThreadLogger logger = loggers.getLogger(id);
      // A forwarded logger skips the default-level refresh. Otherwise the current default is
      // applied first, so a stale logger is dropped before the null check below rebuilds it.
      if (logger.logger == null || ! logger.logger.isForwarded())
         logger.checkDefaultLevel(LoggerImpl.getDefaultLevel(id));
      if (logger.logger == null)
         logger.logger = logger.newLogger(id);
      return logger.logger;
   }
}
