/*
 * Routes logging through a static facade in which each thread gets its own ThreadLoggers. That
 * object is built lazily in getThreadLoggers from the per-category defaults held by LoggerImpl,
 * and stays in a ThreadLocal until clearThreadLoggers drops it. The setDefault*Level methods
 * change those process-wide defaults through one checked helper, while the set*Level and
 * get*Logger methods act only on the calling thread's ThreadLoggers. Int overloads convert through
 * Level.get and return the index of the Level they get back. The instance methods serve
 * LogMgrMBean, reading defaults as level names and passing class-logger, handler and config-file
 * requests to LoggerConfig.
 */
package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.service.IfsShutdownHook;
import ifs.fnd.service.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manager for all global loggers.
 */
public final class LogMgr implements LogMgrMBean {
   /**
    * Holds one ThreadLoggers per thread; the slot stays empty until getThreadLoggers first runs on
    * that thread, and clearThreadLoggers empties it again.
    */
   private static ThreadLocal<ThreadLoggers> threadLoggers = new ThreadLocal<>();

   /**
    * Pairs each logging category with a numeric index and a logger name; the index is what the int
    * constants below expose and what get(int) looks up.
    */
   public enum Category {
      PARENT(0, "ifs", Level.ERROR),
      DATABASE(1, "ifs.Database", Level.UNDEFINED),
      APPLICATION(2, "ifs.Application", Level.UNDEFINED),
      FRAMEWORK(3, "ifs.Framework", Level.UNDEFINED),
      GATEWAY(4, "ifs.Gateway", Level.UNDEFINED),
      CALLSEQUENCE(5, "ifs.CallSequence", Level.UNDEFINED),
      REQUEST(6, "ifs.Request", Level.UNDEFINED),
      RESPONSE(7, "ifs.Response", Level.UNDEFINED),
      SECURITY(8, "ifs.Security", Level.UNDEFINED),
      INTEGRATION(9, "ifs.Integration", Level.UNDEFINED),
      BATCHPROCESSOR(10, "ifs.BatchProcessor", Level.UNDEFINED),
      TIMINGS(11, "ifs.Timings", Level.UNDEFINED),
      CLASSDEBUG(99, "ifs.Classdebug", Level.UNDEFINED);

      final int index;
      final String loggerName;

      /**
       * indexMap leaves CLASSDEBUG out, so get(99) returns null, while nameMap holds every
       * category, so get("ifs.Classdebug") still finds it.
       */
      private static final Map<Integer, Category> indexMap = new HashMap<>();
      private static final Map<String, Category> nameMap = new HashMap<>();

      static {
         for (Category inst : values()) {
            if (inst != CLASSDEBUG)
               indexMap.put(inst.index, inst);
            nameMap.put(inst.loggerName, inst);
         }
      }

      /**
       * Returns null for any index with no entry, 99 included.
       */
      static Category get(int index) {
         return indexMap.get(index);
      }

      static Category get(String loggerName) {
         return nameMap.get(loggerName);
      }

      private Category(int index, String loggerName, Level defLevel) {
         this.index = index;
         this.loggerName = loggerName;
      }

      /**
       * PARENT is reported as "global"; any other category uses its constant name lower-cased with
       * the root locale, e.g. CALLSEQUENCE gives "callsequence".
       */
      String getName() {
         if (this == PARENT)
            return "global";
         return toString().toLowerCase(Locale.ROOT);
      }
   }

   /**
    * Int forms of the Level values, carrying the same numbers as the Level indexes, for callers of
    * the int overloads.
    */
   public static final int UNDEFINED = -1;
   public static final int ERROR = 0;
   public static final int WARNING = 1;
   public static final int INFO = 2;
   public static final int TRACE = 3;
   public static final int DEBUG = 4;

   /**
    * Levels are ordered by index from ERROR 0 to DEBUG 4, with UNDEFINED -1 marking a level that
    * is not set; get(int) returns null for any other number.
    */
   public enum Level {
      UNDEFINED(-1), ERROR(0), WARNING(1), INFO(2), TRACE(3), DEBUG(4);

      private static final Map<Integer, Level> map = new HashMap<>();
      final int index;

      static {
         for (Level inst : values())
            map.put(inst.index, inst);
      }

      static Level get(int index) {
         return map.get(index);
      }

      Level(int index) {
         this.index = index;
      }
   }

   /**
    * Int indexes of the categories for callers that name loggers by number; TIMINGS and CLASSDEBUG
    * get no constant here.
    */
   public static final int PARENT_LOGGER = Category.PARENT.index;
   public static final int DATABASE_LOGGER = Category.DATABASE.index;
   public static final int APPLICATION_LOGGER = Category.APPLICATION.index;
   public static final int FRAMEWORK_LOGGER = Category.FRAMEWORK.index;
   public static final int GATEWAY_LOGGER = Category.GATEWAY.index;
   public static final int CALLSEQUENCE_LOGGER = Category.CALLSEQUENCE.index;
   public static final int REQUEST_LOGGER = Category.REQUEST.index;
   public static final int RESPONSE_LOGGER = Category.RESPONSE.index;
   public static final int SECURITY_LOGGER = Category.SECURITY.index;
   public static final int INTEGRATION_LOGGER = Category.INTEGRATION.index;
   public static final int BATCHPROCESSOR_LOGGER = Category.BATCHPROCESSOR.index;


   static final Logger DUMMY_LOGGER =
      new DummyLogger();

   /**
    * Marked volatile so a name set on one thread is seen by other threads calling
    * getApplicationName.
    */
   private static volatile String applicationName;

   static {
      // Start-up errors are printed to standard error along with their cause, not rethrown, so the
      // class still loads when logging configuration fails.
      try {
         Util.initClass(IfsShutdownHook.class);
         LoggerConfig.init();
      } catch (Throwable t) {
         System.err.println(Util.getStackTrace(t));
         Throwable cause = t.getCause();
         if (cause != null)
            System.err.println(Util.getStackTrace(cause));
      }
   }

   /**
    * Prints the name to standard output each time it is set; within this class only
    * getApplicationName reads it back.
    */
   public static void setApplicationName(String appName) {
      System.out.println("LogMgr: Logging defined for application [" + appName + "]");
      applicationName = appName;
   }

   public static String getApplicationName() {
      return applicationName;
   }

   /**
    * Sets the PARENT category default for all threads and returns the level in force before; the
    * helper below does the checks.
    */
   public static Level setDefaultLevel(Level level) {
      return setDefaultLevel(Category.PARENT, level);
   }

   /**
    * Level.get turns the int into a Level and the result is turned back into its index; e.g.
    * setDefaultLevel(4) sets DEBUG and, if PARENT was at ERROR, returns 0.
    */
   public static int setDefaultLevel(int level) {
      return setDefaultLevel(Level.get(level)).index;
   }

   /**
    * Each setDefault*Level pair below follows this same pattern for its own category; TIMINGS has
    * only the Level form.
    */
   public static Level setDefaultDatabaseLevel(Level level) {
      return setDefaultLevel(Category.DATABASE, level);
   }

   public static int setDefaultDatabaseLevel(int level) {
      return setDefaultDatabaseLevel(Level.get(level)).index;
   }

   public static Level setDefaultApplicationLevel(Level level) {
      return setDefaultLevel(Category.APPLICATION, level);
   }

   public static int setDefaultApplicationLevel(int level) {
      return setDefaultApplicationLevel(Level.get(level)).index;
   }

   public static Level setDefaultFrameworkLevel(Level level) {
      return setDefaultLevel(Category.FRAMEWORK, level);
   }

   public static int setDefaultFrameworkLevel(int level) {
      return setDefaultFrameworkLevel(Level.get(level)).index;
   }

   public static Level setDefaultGatewayLevel(Level level) {
      return setDefaultLevel(Category.GATEWAY, level);
   }

   public static int setDefaultGatewayLevel(int level) {
      return setDefaultGatewayLevel(Level.get(level)).index;
   }

   public static Level setDefaultCallSequenceLevel(Level level) {
      return setDefaultLevel(Category.CALLSEQUENCE, level);
   }

   public static int setDefaultCallSequenceLevel(int level) {
      return setDefaultCallSequenceLevel(Level.get(level)).index;
   }

   public static Level setDefaultRequestLevel(Level level) {
      return setDefaultLevel(Category.REQUEST, level);
   }

   public static int setDefaultRequestLevel(int level) {
      return setDefaultRequestLevel(Level.get(level)).index;
   }

   public static Level setDefaultResponseLevel(Level level) {
      return setDefaultLevel(Category.RESPONSE, level);
   }

   public static int setDefaultResponseLevel(int level) {
      return setDefaultResponseLevel(Level.get(level)).index;
   }

   public static Level setDefaultSecurityLevel(Level level) {
      return setDefaultLevel(Category.SECURITY, level);
   }

   public static int setDefaultSecurityLevel(int level) {
      return setDefaultSecurityLevel(Level.get(level)).index;
   }

   public static Level setDefaultIntegrationLevel(Level level) {
      return setDefaultLevel(Category.INTEGRATION, level);
   }

   public static int setDefaultIntegrationLevel(int level) {
      return setDefaultIntegrationLevel(Level.get(level)).index;
   }

   public static Level setDefaultBatchProcessorLevel(Level level) {
      return setDefaultLevel(Category.BATCHPROCESSOR, level);
   }

   public static int setDefaultBatchProcessorLevel(int level) {
      return setDefaultBatchProcessorLevel(Level.get(level)).index;
   }

   public static Level setDefaultTimingsLevel(Level level) {
      return setDefaultLevel(Category.TIMINGS, level);
   }

   /**
    * Unlike the setDefault methods, this and the set*Level methods below change only the calling
    * thread's ThreadLoggers, creating it first if needed; the returned Level comes from
    * ThreadLoggers.
    */
   public static Level setLevel(Level level) {
      return getThreadLoggers().setLevel(level);
   }

   public static int setLevel(int level) {
      return setLevel(Level.get(level)).index;
   }

   public static Level setDatabaseLevel(Level level) {
      return getThreadLoggers().setDatabaseLevel(level);
   }

   public static int setDatabaseLevel(int level) {
      return setDatabaseLevel(Level.get(level)).index;
   }

   public static Level setApplicationLevel(Level level) {
      return getThreadLoggers().setApplicationLevel(level);
   }

   public static int setApplicationLevel(int level) {
      return setApplicationLevel(Level.get(level)).index;
   }

   public static Level setFrameworkLevel(Level level) {
      return getThreadLoggers().setFrameworkLevel(level);
   }

   public static int setFrameworkLevel(int level) {
      return setFrameworkLevel(Level.get(level)).index;
   }

   public static Level setGatewayLevel(Level level) {
      return getThreadLoggers().setGatewayLevel(level);
   }

   public static int setGatewayLevel(int level) {
      return setGatewayLevel(Level.get(level)).index;
   }

   public static Level setCallSequenceLevel(Level level) {
      return getThreadLoggers().setCallSequenceLevel(level);
   }

   public static int setCallSequenceLevel(int level) {
      return setCallSequenceLevel(Level.get(level)).index;
   }

   public static Level setRequestLevel(Level level) {
      return getThreadLoggers().setRequestLevel(level);
   }

   public static int setRequestLevel(int level) {
      return setRequestLevel(Level.get(level)).index;
   }

   public static Level setResponseLevel(Level level) {
      return getThreadLoggers().setResponseLevel(level);
   }

   public static int setResponseLevel(int level) {
      return setResponseLevel(Level.get(level)).index;
   }

   public static Level setSecurityLevel(Level level) {
      return getThreadLoggers().setSecurityLevel(level);
   }

   public static int setSecurityLevel(int level) {
      return setSecurityLevel(Level.get(level)).index;
   }

   public static Level setIntegrationLevel(Level level) {
      return getThreadLoggers().setIntegrationLevel(level);
   }

   public static int setIntegrationLevel(int level) {
      return setIntegrationLevel(Level.get(level)).index;
   }

   public static Level setBatchProcessorLevel(Level level) {
      return getThreadLoggers().setBatchProcessorLevel(level);
   }

   public static int setBatchProcessorLevel(int level) {
      return setBatchProcessorLevel(Level.get(level)).index;
   }

   public static Level setTimingsLevel(Level level) {
      return getThreadLoggers().setTimingsLevel(level);
   }

   /**
    * Resets the calling thread's loggers through ThreadLoggers.reset, building them first if this
    * thread had none.
    */
   public static void reset() {
      getThreadLoggers().reset();
   }

   /**
    * Drops this thread's ThreadLoggers, so the next call on the thread builds a fresh one from the
    * defaults in force at that time, and levels set earlier with set*Level on this thread do not
    * carry over.
    */
   public static void clearThreadLoggers() {
      setThreadLoggers(null);
   }

   /**
    * Each get*Logger method returns the logger for its category from the calling thread's
    * ThreadLoggers.
    */
   public static Logger getDatabaseLogger() {
      return getThreadLoggers().getDatabaseLogger();
   }

   public static Logger getApplicationLogger() {
      return getThreadLoggers().getApplicationLogger();
   }

   public static Logger getFrameworkLogger() {
      return getThreadLoggers().getFrameworkLogger();
   }

   public static Logger getGatewayLogger() {
      return getThreadLoggers().getGatewayLogger();
   }

   public static Logger getCallSequenceLogger() {
      return getThreadLoggers().getCallSequenceLogger();
   }

   public static Logger getRequestLogger() {
      return getThreadLoggers().getRequestLogger();
   }

   public static Logger getResponseLogger() {
      return getThreadLoggers().getResponseLogger();
   }

   public static Logger getSecurityLogger() {
      return getThreadLoggers().getSecurityLogger();
   }

   public static Logger getIntegrationLogger() {
      return getThreadLoggers().getIntegrationLogger();
   }

   public static Logger getBatchProcessorLogger() {
      return getThreadLoggers().getBatchProcessorLogger();
   }

   public static TimingsLogger getTimingsLogger() {
      return getThreadLoggers().getTimingsLogger();
   }

   /**
    * Returns the per-class logger that the thread's ThreadLoggers gives for the given class.
    */
   public static Logger getClassLogger(Class<?> cls) {
      return getThreadLoggers().getClassLogger(cls);
   }


   // LogMgrMBean implementation

   @Override
   public String getDefaultLevel() {
      // The MBean getters read the global default straight from LoggerImpl and return the Level's
      // constant name, e.g. "DEBUG" or "UNDEFINED".
      return LoggerImpl.getDefaultLevel(Category.PARENT).toString();
   }

   /**
    * parseLogLevel yields a Level, so this resolves to the static Level overload. An unknown
    * string becomes UNDEFINED, which PARENT accepts and stores; for the other categories the MBean
    * setters below end in FndRuntimeException.
    */
   @Override
   public void setDefaultLevel(String level) {
      setDefaultLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultFrameworkLevel() {
      return LoggerImpl.getDefaultLevel(Category.FRAMEWORK).toString();
   }

   @Override
   public void setDefaultFrameworkLevel(String level) {
      setDefaultFrameworkLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultGatewayLevel() {
      return LoggerImpl.getDefaultLevel(Category.GATEWAY).toString();
   }

   @Override
   public void setDefaultGatewayLevel(String level) {
      setDefaultGatewayLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultIntegrationLevel() {
      return LoggerImpl.getDefaultLevel(Category.INTEGRATION).toString();
   }

   @Override
   public void setDefaultIntegrationLevel(String level) {
      setDefaultIntegrationLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultBatchProcessorLevel() {
      return LoggerImpl.getDefaultLevel(Category.BATCHPROCESSOR).toString();
   }

   @Override
   public void setDefaultBatchProcessorLevel(String level) {
      setDefaultBatchProcessorLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultCallSequenceLevel() {
      return LoggerImpl.getDefaultLevel(Category.CALLSEQUENCE).toString();
   }

   @Override
   public void setDefaultCallSequenceLevel(String level) {
      setDefaultCallSequenceLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultApplicationLevel() {
      return LoggerImpl.getDefaultLevel(Category.APPLICATION).toString();
   }

   @Override
   public void setDefaultApplicationLevel(String level) {
      setDefaultApplicationLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultDatabaseLevel() {
      return LoggerImpl.getDefaultLevel(Category.DATABASE).toString();
   }

   @Override
   public void setDefaultDatabaseLevel(String level) {
      setDefaultDatabaseLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultRequestLevel() {
      return LoggerImpl.getDefaultLevel(Category.REQUEST).toString();
   }

   @Override
   public void setDefaultRequestLevel(String level) {
      setDefaultRequestLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultResponseLevel() {
      return LoggerImpl.getDefaultLevel(Category.RESPONSE).toString();
   }

   @Override
   public void setDefaultResponseLevel(String level) {
      setDefaultResponseLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultSecurityLevel() {
      return LoggerImpl.getDefaultLevel(Category.SECURITY).toString();
   }

   @Override
   public void setDefaultSecurityLevel(String level) {
      setDefaultSecurityLevel(parseLogLevel(level));
   }

   @Override
   public String getDefaultTimingsLevel() {
      return LoggerImpl.getDefaultLevel(Category.TIMINGS).toString();
   }

   @Override
   public void setDefaultTimingsLevel(String level) {
      setDefaultTimingsLevel(parseLogLevel(level));
   }

   /**
    * The class-logger, handler and config-file operations are handed whole to LoggerConfig, and
    * its String result goes back to the MBean caller.
    */
   @Override
   public String addClassLogger(String definition) {
      return LoggerConfig.addClassLogger(definition);
   }

   @Override
   public String removeClassLogger(String name) {
      return LoggerConfig.removeClassLogger(name);
   }

   @Override
   public String addHandlerDefinition(String definition) {
      return LoggerConfig.addHandlerDefinition(definition);
   }

   @Override
   public String removeHandlerDefinitions(String names) {
      return LoggerConfig.removeHandlerDefinitions(names);
   }

   @Override
   public String rereadConfigFile() {
      return LoggerConfig.rereadConfigFile();
   }


   // Helper methods

   private static Level setDefaultLevel(Category category, Level newLevel) {
      if (category == Category.CLASSDEBUG)
         throw new AssertionError("CLASSDEBUG not allowed here");

      // The current default is read first, so an unchanged level returns early before the
      // UNDEFINED check; setting a category that is already UNDEFINED to UNDEFINED therefore
      // succeeds.
      Level defLevel = LoggerImpl.getDefaultLevel(category);
      if (defLevel == newLevel)
         return newLevel;
      // Only PARENT may be set to UNDEFINED; any other category must get a real level.
      if (category != Category.PARENT && newLevel == Level.UNDEFINED)
         throw new FndRuntimeException("Undefined log level");
      LoggerImpl.setDefaultLevel(category, newLevel);
      // Returns the previous default, or PARENT's default in its place when the previous one was
      // UNDEFINED. Example: with DATABASE at UNDEFINED and PARENT at ERROR, setting DATABASE to
      // DEBUG returns ERROR. For PARENT itself the read follows the set, so a previous UNDEFINED
      // yields the new level.
      return defLevel == Level.UNDEFINED ? LoggerImpl.getDefaultLevel(Category.PARENT) : defLevel;
   }


   /**
    * Trims and upper-cases with the root locale before matching a Level name, so " info " gives
    * INFO; null, or a name with no match, gives UNDEFINED rather than an exception.
    */
   public static Level parseLogLevel(String level) {
      Level newLevel;
      try {
         newLevel = Level.valueOf(level.trim().toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException | NullPointerException e) {
         newLevel = Level.UNDEFINED;
      }
      return newLevel;
   }

	/**
	 * Same parse as parseLogLevel, returned as the index, so an unknown name gives -1.
	 */
	public static int translateLogLevel(String level) {
		return parseLogLevel(level).index;
	}

   /**
    * Builds the thread's ThreadLoggers on first use: it copies PARENT's current default into
    * globalLevel and lets the inner loggers take their category defaults before storing it. Later
    * calls on this thread get the same instance back.
    */
   public static ThreadLoggers getThreadLoggers() {
      ThreadLoggers loggers = threadLoggers.get();
      if (loggers == null) {
         loggers = new ThreadLoggers();
         loggers.globalLevel = LoggerImpl.getDefaultLevel(Category.PARENT);
         loggers.loggers.setDefaultLevels();
         setThreadLoggers(loggers);
      }
      return loggers;
   }

   private static void setThreadLoggers(ThreadLoggers loggers) {
      threadLoggers.set(loggers);
   }

}
