package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.service.IfsConfigDirectory;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.service.IfsShutdownHook;
import ifs.fnd.service.IfsSystemProperty;
import ifs.fnd.service.Util;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

/**
 * Class implementing configuration of Java logging framework according IFS metadata properties.
 */
public class LoggerConfig
{
   /** Extended properties file name */
   private static final String CONFIG_FILE_NAME = "ifs-logging.properties";


   /** Optional system argument name specifying loggers configuration file */
   private static final String CONFIG_PROPERTY_NAME = "fndext.loggingConfig";


   /** String value 'true' of this property enables tracing initialization operations */
   private static final String TRACE_INIT_PROPERTY_NAME = "fndext.traceLoggingInit";


   /** String value 'true' of this property enables debugging initialization operations */
   private static final String DEBUG_INIT_PROPERTY_NAME = "fndext.debugLoggingInit";


   /** String value 'true' of this property enables debugging run-time configuration changes */
   private static final String DEBUG_RUNTIME_PROPERTY_NAME = "fndext.debugLoggingRuntime";


   /**
    * System property for serialized class loggers levels:
    * <Class#1>=<Log Level#1>,<Class#2>=<Log Level#2>,...,
    */
   private static final String CLASS_LOGGERS_PROPERTY_NAME = "fndext.classLoggersLevels";


   /** Time interval [ms] for class logging levels synchronization by reading system property */
   private static final long CLASS_LOGGERS_SYNC_INTERVAL = 30000L;


   /**
    * Default configuration used only when no handler is defined by any properties file.
    */
   private static final String DEFAULT_CONFIG_PROPERTIES =
      "handler.console.type=console";


   /**
    * Example value:
    * <code>&#064;IFS_HOME&#064;/instance/&#064;IFS_INSTANCE&#064;/logs/j2ee/&#064;IFS_MWS_SERVER&#064;</code>
    */
   private static final String DEFAULT_LOGFILE_PATH = "@IFS_HOME@/instance/@IFS_INSTANCE@/logs/j2ee/@IFS_MWS_SERVER@/";


   /** Mode of configuration */
   private enum Mode
   {
      /** initialize logging framework */
      INIT,


      /** re-read property file and reconfigure the logging framework handlers */
      REREAD,


      /** add new handler definition to the logging framework */
      ADD,


      /** remove handler definitions passed from the logging framework */
      REMOVE,
   }


   /** Type of Handler */
   private enum HandlerType
   {
      /** Undefined type of Handler */
      UNDEFINED,


      /** Console output */
      CONSOLE,


      /** Text file output */
      TEXTFILE,


      /** XML file output */
      XMLFILE,
   }


   /** <code>true</code> if tracing initialization operations required */
   private static boolean traceInit = false;


   /** <code>true</code> if debugging initialization operations required */
   private static boolean debugInit = false;


   /** <code>true</code> if debugging configuration changes required */
   static boolean debugRuntime = false;


   /** Map contain logging levels per Class */
   private static volatile Map<String, LogMgr.Level> classLogLevels = null;


   /** Class log levels map sequence number, incremented on any change in the map */
   private static volatile int classLogLevelsSeq = 0;


   /** Time stamp of last checked Class log levels */
   private static volatile long classLogLastChecked = 0;


   /** Class log levels from last check */
   private static volatile String classLogLevelsBck = null;


   /** Name of currently configured properties file*/
   private String currFile;


   /** Internalized properties of logging framework */
   private Properties properties;


   /** Map containing IFS log levels specified by &lt;category&gt;.level entries */
   private Map<LogMgr.Category, LogMgr.Level> defaultLevels;


   // ---------------------------------------
   // Entry point methods
   // ---------------------------------------


   /**
    * Initializes the logging framework and its configuration.
    * The framework configuration is read from optional file
    * <code>&#0064;IFS_HOME&#0064;/<code>&#0064;IFS_INSTANCE&#0064;</code>/config/&#0064;IFS_CONFIG_DIR&#0064;/ifs-logging.properties</code>
    * and optionally from the file whose name was passed to the application as the system property
    * <code>fndext.loggingConfig</code>. The values from second file override the values from the first one.
    */
   static void init()
   {
      debugInit = "true".equalsIgnoreCase(System.getProperty(DEBUG_INIT_PROPERTY_NAME));
      // debugInit implies traceInit. All three flags are read only here.
      traceInit = debugInit || "true".equalsIgnoreCase(System.getProperty(TRACE_INIT_PROPERTY_NAME));
      debugRuntime = "true".equalsIgnoreCase(System.getProperty(DEBUG_RUNTIME_PROPERTY_NAME));
      config(Mode.INIT, null);
   }


   /**
    * Runs configuration of the logging framework in the given mode.
    *
    * @param mode mode of configuration
    * @param definition handler definition (ADD) or comma separated handler names (REMOVE)
    *
    * @return String describing the result of configuration
    */
   private static String config( Mode mode, String definition )
   {
      if (debugInit) {
         debug("> Entering config(" + mode + "," + definition + ") in [" + LogMgr.getApplicationName() + "]");
      }
      LoggerConfig cfg = new LoggerConfig();
      String result = "";
      try {
         switch (mode) {

            case INIT:
            case REREAD:
               result += cfg.doConfig(mode);
               // The file's classdebug entries replace the whole run-time map. Class loggers added
               // through addClassLogger are dropped on REREAD unless the file also names them.
               if (classLogLevels != null && (cfg.classLevels == null || cfg.classLevels.isEmpty())) {
                  result += ", Class Loggers removed";
               }
               else if (classLogLevels != null && !classLogLevels.equals(cfg.classLevels)) {
                  result += ", Class Loggers modified";
               }
               else if (classLogLevels == null && cfg.classLevels != null && !cfg.classLevels.isEmpty()) {
                  result += ", Class Loggers added";
               }
               // An empty map is stored as null, so readers only test for null.
               classLogLevels = cfg.classLevels != null && !cfg.classLevels.isEmpty() ? cfg.classLevels : null;
               classLogLevelsSeq++;
               serializeClassLogLevels();
               if (debugInit) {
                  debug("> Class Log Level Map=" + classLogLevels);
               }
               break;

            case ADD: {
               HandlerDef hdef = cfg.parseDefinition(definition);
               cfg.handlerDefinitions.put(hdef.hName, hdef);
               cfg.checkConsistence();
               result += cfg.applyConfig(Mode.ADD);
               break;
            }

            case REMOVE:
               // Handler definitions carrying only names of the handlers to remove
               for (String name : definition.split(",")) {
                  // Each HandlerDef here has only a name, which must match the hName recorded on
                  // an attached handler.
                  HandlerDef hdef = new HandlerDef(name);
                  cfg.handlerDefinitions.put(name, hdef);
               }
               result += cfg.applyConfig(Mode.REMOVE);
               break;

            default:
               throw new AssertionError("Unrecognized mode [" + mode + "]");
         }
      }
      catch (RuntimeException e) {
         // Any runtime failure becomes the result text. Handlers changed before the failure stay
         // changed.
         debug("Exception [" + e.getMessage() + "] during [" + mode + "] configuration");
         e.printStackTrace(System.out);
         result = e.getMessage();
      }
      if (debugInit) {
         debug("> config(" + mode + "): " + result);
      }
      return result;
   }


   /**
    * Re-reads configuration properties and reconfigures the logging framework.
    */
   static String rereadConfigFile()
   {
      return config(Mode.REREAD, null);
   }


   /**
    * Adds a Handler to the logging framework.
    */
   static String addHandlerDefinition( String definition )
   {
      return config(Mode.ADD, definition);
   }


   /**
    * From the logging framework removes Handlers defined by the added handler definitions.
    */
   static String removeHandlerDefinitions( String names )
   {
      return config(Mode.REMOVE, names);
   }


   /**
    * Adds debugging logger for given class.
    */
   static String addClassLogger( String clsLoggerDef )
   {
      if (Str.isEmpty(clsLoggerDef)) {
         return "No definition supplied";
      }
      int ix = clsLoggerDef.indexOf('=');
      // Without '=', the whole definition is the class name and the level defaults to debug. E.g.
      // "a.B" alone means debug for a.B.
      String key = (ix < 0 ? clsLoggerDef : clsLoggerDef.substring(0, ix)).trim();
      String value = ix < 0 ? "debug" : clsLoggerDef.substring(ix + 1).trim();
      LogMgr.Level level = parseLevel(key, value, null);

      // A different level for a class already present replaces the old one further down.
      if (classLogLevels != null && level == classLogLevels.get(key)) {
         return "Class Logger already defined with the same level";
      }
      try {
         // Loaded only to check that the class can be found. An unknown name is refused before the
         // map changes.
         Class.forName(key);
      }
      catch (ClassNotFoundException ex) {
         return "Class [" + key + "] not found";
      }

      // Copy-on-write: a new map is built and published by one volatile write, so readers never
      // see a half-updated map. classLogLevelsSeq tells callers to refresh anything derived from
      // it.
      Map<String, LogMgr.Level> newLogLevels =  new ConcurrentHashMap<>();
      if (classLogLevels != null) {
         newLogLevels.putAll(classLogLevels);
      }
      newLogLevels.put(key, level);
      classLogLevels = newLogLevels.isEmpty() ? null : newLogLevels;
      classLogLevelsSeq++;
      // Written back to the JVM-wide system property, so any synchronizeClassLogLevels call in
      // this JVM sees the change.
      serializeClassLogLevels();
      return "Class Logger added";
   }


   /**
    * Removes debugging logger for given class.
    */
   static String removeClassLogger( String clsLogger )
   {
      if (classLogLevels == null || !classLogLevels.containsKey(clsLogger)) {
         return "Class Logger doesn't exist";
      }

      Map<String, LogMgr.Level> newLogLevels = new ConcurrentHashMap<>();
      if (classLogLevels != null) {
         newLogLevels.putAll(classLogLevels);
      }
      newLogLevels.remove(clsLogger);
      classLogLevels = newLogLevels.isEmpty() ? null : newLogLevels;
      classLogLevelsSeq++;
      serializeClassLogLevels();
      return "Class Logger removed";
   }


   /**
    * Returns log level defined for given class, returns <code>UNDEFINED</code> if class logger not defined.
    */
   static LogMgr.Level getClassLogLevel( String className )
   {
      if (classLogLevels == null) {
         return LogMgr.Level.UNDEFINED;
      }
      LogMgr.Level level = classLogLevels.get(className);
      return level == null ? LogMgr.Level.UNDEFINED : level;
   }


   /**
    * Synchronizes Class logging levels from system property <em>fndext.classLoggersLevels</em>.
    */
   static void synchronizeClassLogLevels()
   {
      long now = System.currentTimeMillis();
      // Polled at most every 30 s (CLASS_LOGGERS_SYNC_INTERVAL); calls in between return at once.
      if (now - classLogLastChecked < CLASS_LOGGERS_SYNC_INTERVAL) {
         return;
      }
      classLogLastChecked = now;

      String serializedLevels = System.getProperty(CLASS_LOGGERS_PROPERTY_NAME);
      // Nothing to do when the property still equals the last text seen, or both are empty.
      if ((classLogLevelsBck == null && Str.isEmpty(serializedLevels))
          || (classLogLevelsBck != null && classLogLevelsBck.equals(serializedLevels))) {
         return;
      }
      if (Str.isEmpty(serializedLevels)) {
         classLogLevels = null;
      }
      else {
         Map<String, LogMgr.Level> map = new ConcurrentHashMap<>();
         // Format "a.B=debug,c.D=error," as written by serializeClassLogLevels; the trailing comma
         // yields no extra entry.
         String defs[] = serializedLevels.split(",");
         for (String def : defs) {
            int ix = def.indexOf('=');
            // Entries without '=' are skipped, unlike addClassLogger, where a bare name means
            // debug. An unknown level name throws out of this method.
            if (ix >= 0) {
               String key = def.substring(0, ix).trim();
               String value = def.substring(ix + 1).trim();
               map.put(key, parseLevel(key, value, null));
            }
         }
         classLogLevels = map;
      }
      classLogLevelsBck = Str.isEmpty(serializedLevels) ? null : serializedLevels;
      // Incremented on any change of the text, even if the resulting map is equal.
      classLogLevelsSeq++;
   }


   private static void serializeClassLogLevels()
   {
      StringBuilder buf = new StringBuilder();
      if (classLogLevels != null) {
         // Iterates a snapshot copy, so a concurrent replacement of classLogLevels does not affect
         // the text being built.
         Map<String,LogMgr.Level> map = new HashMap<>(classLogLevels);
         for (Map.Entry<String, LogMgr.Level> entry : map.entrySet()) {
            buf.append(entry.getKey())
               .append('=')
               .append(entry.getValue().toString())
               .append(',');
         }
      }
      String serializedLevels = buf.toString();
      // An empty map is written as an empty string, so the property exists after the first call.
      System.setProperty(CLASS_LOGGERS_PROPERTY_NAME, serializedLevels);
      classLogLevelsBck = Str.isEmpty(serializedLevels) ? null : serializedLevels;
      // Recording the written text and the time here keeps the next synchronizeClassLogLevels from
      // re-parsing this process's own write.
      classLogLastChecked = System.currentTimeMillis();
   }


   /**
    * Returns value of <em>classLogLevelsSeq</em> for change detection of logging levels map
    */
   static int getClassLogLevelsSeq()
   {
      return classLogLevelsSeq;
   }


   /**
    * Definition of a filter bean.
    */
   private static class FilterDef
   {
      /** Class name of the filter */
      private String clsName;


      /** Filter arguments */
      private String[] args;


      /** Exclude definition - filter decides "NOT loggable" only when matches condition */
      private boolean exclude = false;


      /**
       * Returns <code>true</code> if compared object is FilterDef instance
       * having identical class name and set of arguments.
       */
      @Override
      public boolean equals( Object obj )
      {
         if (!(obj instanceof FilterDef)) {
            return false;
         }
         FilterDef other = (FilterDef)obj;

         if (!Str.equal(this.clsName, other.clsName)) {
            return false;
         }
         if (this.exclude != other.exclude) {
            return false;
         }
         // Null args and an empty array count as different.
         if (this.args == null && other.args == null) {
            return true;
         }
         if (this.args != null && other.args != null) {
            return Arrays.asList(this.args).equals(Arrays.asList(other.args));
         }
         return false;
      }


      /** Returns hash code computed from the filter class name */
      @Override
      public int hashCode()
      {
         // Only clsName contributes, which keeps hashCode consistent with equals, since equal
         // instances always share clsName.
         int hash = 5;
         hash = 73 * hash + Objects.hashCode(this.clsName);
         return hash;
      }


      /**
       * Returns the filter instance serialized as a String.
       */
      private String serialize()
      {
         // Format "clsName,exclude[,arg...]", e.g. "a.B,true,x,y". deserialize reads the arguments
         // back by position.
         String argList = "";
         if (args != null) {
            for (String arg : args) {
               argList += ("," + arg);
            }
         }
         return clsName + "," + exclude + argList;
      }


      /**
       * Constructs filter definition from serialized string.
       *
       * @param def serialized definition generated by {@linkplain #serialize() serialize()}
       *
       * @return filter definition deserialized from the String
       */
      private static FilterDef deserialize( String def )
      {
         FilterDef filter = new FilterDef();

         String[] fields = def == null ? null : def.split(",");
         if (fields == null || fields.length < 2) {
            throw new FndRuntimeException("Not valid definition of serialized FilterDef instance: [&1]", def);
         }

         filter.clsName = fields[0];
         filter.exclude = "true".equals(fields[1]);

         // Exactly two fields give null args, matching a filter parsed without arguments.
         filter.args = fields.length == 2 ? null : new String[fields.length - 2];
         for (int i = 2; i < fields.length; i++) {
            filter.args[i - 2] = fields[i];
         }

         return filter;
      }
   }


   /**
    * Definition of log handler configuration
    */
   private static class HandlerDef
   {
      /** Handler name */
      private final String hName;


      /** Handler type */
      private HandlerType hType = HandlerType.UNDEFINED;


      /** Output file name for text/xml file Handler */
      private String fileName = null;


      /** Logging level of the handler */
      private LogMgr.Level hLevel = LogMgr.Level.UNDEFINED;


      /** Maximum size file output file specified by size */
      private int maxSize = -1;


      /** Maximum number of rotation output files */
      private int fileCnt = -1;


      /** Array of log categories flowing to the handler */
      private LogMgr.Category[] categories = null;


      /** Output per active thread */
      private boolean perThread = false;


      /** Output per tag */
      private boolean perTag = false;


      /** Include package name of active request */
      private boolean inclPkg = true;


      /** Sorted set of filter definitions */
      private SortedMap<Integer, FilterDef> filters = null;


      /** <code>true</code> if the Logger was added dynamically */
      private boolean dynamic = false;


      /**
       * Creates Handler definition.
       *
       * @param name HandlerDef name
       */
      private HandlerDef( String name )
      {
         if (debugInit) {
            debug("==> Creating definition for handler: '" + name + "'");
         }
         this.hName = name;
      }


      /**
       * Order-insensitive comparison: lengths must match and every left element must appear in
       * right.
       */
      private boolean equal( Object[] left, Object[] right )
      {
         if (left == null && right == null) {
            return true;
         }
         if (left == null || right == null) {
            return false;
         }
         if (left.length != right.length) {
            return false;
         }
         for (Object lobj : left) {
            boolean found = false;
            for (Object robj : right) {
               if (lobj.equals(robj)) {
                  found = true;
                  break;
               }
            }
            if (!found) {
               return false;
            }
         }
         return true;
      }

      /**
       * Returns <code>true</code> if both definitions are equal.
       */
      private boolean equalTo( HandlerDef other )
      {
         // Compares every field that serialize writes, including dynamic, so a change in any field
         // makes REREAD recreate the handler.
         if (other == null) {
            return false;
         }
         if (!this.hName.equals(other.hName)) {
            return false;
         }
         if (this.hType != other.hType) {
            return false;
         }
         if (!Str.equal(this.fileName, other.fileName)) {
            return false;
         }
         if (this.hLevel != other.hLevel) {
            return false;
         }
         if (this.maxSize != other.maxSize) {
            return false;
         }
         if (this.fileCnt != other.fileCnt) {
            return false;
         }
         if (!equal(this.categories, other.categories)) {
            return false;
         }
         if (this.perThread != other.perThread) {
            return false;
         }
         if (this.perTag != other.perTag) {
            return false;
         }
         if (this.inclPkg != other.inclPkg) {
            return false;
         }
         if (this.dynamic != other.dynamic) {
            return false;
         }
         if (this.filters == null && other.filters != null) {
            return false;
         }
         if (this.filters != null && !this.filters.equals(other.filters)) {
            return false;
         }
         return true;
      }


      /**
       * Returns short description of logging handler.
       *
       * @return HandlerDef description
       */
      @Override
      public String toString()
      {
         return "Handler definition for '" + hName + "': type=" + hType +
            ", level=" + hLevel + ", file=" + fileName + ", rotation=" + fileCnt + "x" + maxSize;
      }


      /**
       * Returns full definition of handler as array of String values.
       */
      private String[] serialize()
      {
         // Categories become "A,B," and filters "1:spec;2:spec;". The trailing separator vanishes
         // on deserialize because String.split drops trailing empty strings. A null list stays
         // null.
         String catList = null;
         if (categories != null) {
            catList = "";
            for (LogMgr.Category cat : categories) {
               catList += (cat.toString() + ",");
            }
         }
         String filterList = null;
         if (filters != null) {
            filterList = "";
            for (Map.Entry<Integer, FilterDef> entry : filters.entrySet()) {
               filterList += (entry.getKey() + ":" + entry.getValue().serialize() + ";");
            }
         }
         // The order of this array is the contract with deserialize: 12 entries, with categories
         // at index 6 and filters at index 10.
         return new String[]{
            hName,
            hType.toString(),
            fileName,
            hLevel.toString(),
            String.valueOf(maxSize),
            String.valueOf(fileCnt),
            catList, // index=6
            String.valueOf(perThread),
            String.valueOf(perTag),
            String.valueOf(inclPkg),
            filterList, // index=10
            String.valueOf(dynamic) };
      }


      /**
       * Initializes Handler definition from array of text; reverse operation of {@linkplain #serialize() serialize()}.
       * @param def array definition of properties
       *
       * @return Handler definition
       */
      private static HandlerDef deserialize( String[] def )
      {
         // Must match the 12-entry layout produced by serialize.
         if (def == null || def.length != 12) {
            throw new FndRuntimeException("Not valid definition of serialized HandlerDef instance [&1]", def == null ? "null" : def.length);
         }

         HandlerDef hdef = new HandlerDef(def[0]);
         hdef.hType = HandlerType.valueOf(def[1]);
         hdef.fileName = def[2];
         hdef.hLevel = LogMgr.Level.valueOf(def[3]);
         hdef.maxSize = Integer.parseInt(def[4]);
         hdef.fileCnt = Integer.parseInt(def[5]);
         if  (def[6] != null) {
            String[] cats = def[6].split(",");
            hdef.categories = new LogMgr.Category[cats.length];
            for (int i = 0; i < cats.length; i++) {
               hdef.categories[i] = LogMgr.Category.valueOf(cats[i]);
            }
         }
         hdef.perThread = "true".equals(def[7]);
         hdef.perTag = "true".equals(def[8]);
         hdef.inclPkg = "true".equals(def[9]);
         if (def[10] != null) {
            hdef.filters = new TreeMap<>();
            String[] fdefs = def[10].split(";");
            for (String fdef : fdefs) {
               int ix = fdef.indexOf(':');
               Integer key = Integer.valueOf(fdef.substring(0, ix));
               FilterDef value = FilterDef.deserialize(fdef.substring(ix + 1));
               hdef.filters.put(key, value);
            }
         }
         hdef.dynamic = "true".equals(def[11]);

         return hdef;
      }
   }


   /**
    * Internal description of a logging handler
    */
   private static class HandlerDesc
   {
      /** List of Loggers to which the Handler is connected */
      private final List<java.util.logging.Logger> loggers = new ArrayList<>();


      /** Handler definition */
      private HandlerDef definition;
   }


   /**
    * Generic compound Handlers filter delegating decisions to set of child filters. If any
    * of filters decides "NOT-loggable" then the decision is applied on the log record.
    */
   private class CompoundFilter extends IfsFilter
   {
      /** Array of child filters */
      private final IfsFilter[] filters;


      /**
       * Constructs compound filter.
       * @param filterDefs filter definitions
       */
      private CompoundFilter( FilterDef[] filterDefs )
      {
         // Non-static because createIfsFilter belongs to the enclosing LoggerConfig.
         filters = new IfsFilter[filterDefs.length];
         for (int i = 0; i < filters.length; i++) {
            filters[i] = createIfsFilter(filterDefs[i]);
         }
      }


      /**
       * Implements filter decision by delegation to children filters.
       */
      @Override
      public boolean isRecLoggable( LogRecord record )
      {
         // The first rejecting filter ends the check, and later filters are not consulted.
         for (IfsFilter filter : filters) {
            if (!filter.isLoggable(record)) {
               return false;
            }
         }
         return true;
      }
   }


   // ---------------------------------------
   // Local attributes, their initialization
   // and definitions of constants
   // ---------------------------------------

   /** Map of handler definitions parsed from properties file */
   private final Map<String, HandlerDef> handlerDefinitions = new HashMap<>();


   /** Map of class name/log level couples */
   private Map<String, LogMgr.Level> classLevels;


   /**
    * Private constructor
    */
   private LoggerConfig()
   {
   }


   /**
    * Initializes the configuration of logging framework.
    */
   private String doConfig( Mode mode )
   {
      if (traceInit) {
         debug("> Configure logging framework...");
      }
      if (debugInit) {
         debug("> Context ClassLoader: " + Thread.currentThread().getContextClassLoader().getClass().getName());
      }

      // Try to read properties file from IFS config directory
      if (IfsConfigDirectory.fileExists(CONFIG_FILE_NAME)) {
         // The config-directory file is loaded first and the file named by fndext.loggingConfig
         // second, so its equal keys win.
         loadPropertiesFile(CONFIG_FILE_NAME);
      }

      // Is similar configuration available as system property?
      String fileName = System.getProperty(CONFIG_PROPERTY_NAME);
      if (fileName != null) {
         loadPropertiesFile(fileName);
      }

      // No handler configured, use the default console configuration
      if (handlerDefinitions.isEmpty()) {
         // Applied only when neither file defined a handler: a single console handler attached to
         // PARENT.
         loadPropertiesStream(new StringReader(DEFAULT_CONFIG_PROPERTIES));
         if (traceInit) {
            debug("No optional configuration file found!");
         }
      }

      return applyConfig(mode);
   }


   /**
    * Reads properties from file on IFS_CONFIG_DIR directory and creates any necessary handlers from data inside.
    *
    * @param fileName File name
    */
   private void loadPropertiesFile( String fileName )
   {
      try {
         if (traceInit) {
            debug("> Reading file " + fileName + " from IFS config directory: " +
                  IfsConfigDirectory.getDirectory().getAbsolutePath());
         }
         // Set before reading, so parse errors name the file being read.
         currFile = fileName;
         // Closed also when a parse error is thrown.
         try (Reader reader = IfsConfigDirectory.openReader(fileName)) {
            loadPropertiesStream(reader);
         }
      }
      catch (IOException e) {
         throw new FndRuntimeException(e, "Could not read IFS properties file " + fileName + ": " + e.getMessage());
      }
   }


   /**
    * Reads properties from given reader and creates any necessary handler definitions from data inside.
    *
    * @param reader Reader from which properties are taken
    */
   private void loadPropertiesStream( Reader reader )
   {
      try {
         // Initialize the properties object
         if (properties == null) {
            // The same Properties object receives every loaded file. Keys from a later file
            // replace equal keys from an earlier one, and all other keys are kept.
            // validateProperties then re-parses the merged set from scratch.
            properties = new Properties();
         }

         // Load the properties
         properties.load(reader);
         // The logging: entries of ifs.startupProperty override the values read
         properties.putAll(IfsSystemProperty.getLoggingStartupProperties());

         // Validate all values are correct
         validateProperties();
      }
      catch (IOException e) {
         throw new FndRuntimeException(e);
      }
   }


   /**
    * Validates the read parameters from properties file to make sure there are no invalid values
    */
   private void validateProperties()
   {
      // Start from scratch
      handlerDefinitions.clear();
      // Rebuilt on every load, after the handler map is cleared, so definitions from an earlier
      // load are never parsed twice. PARENT defaults to ERROR and every other category to
      // UNDEFINED unless a <category>.level entry is present.
      defaultLevels = new HashMap<>();
      for (LogMgr.Category cat : LogMgr.Category.values()) {
         defaultLevels.put(cat, cat == LogMgr.Category.PARENT ? LogMgr.Level.ERROR : LogMgr.Level.UNDEFINED);
      }

      // Load data from properties file
      @SuppressWarnings("unchecked")
      SortedMap<String,String> sortedMap = new TreeMap(properties);
      // TreeMap gives a key-sorted parse order instead of the hash order of Properties, so the
      // first failing entry reported is always the same.
      for (Map.Entry<String,String> entry : sortedMap.entrySet()) {
         parseEntry(entry);
      }

      // Check the data are correct and consistent
      checkConsistence();
   }


   /**
    * Parses single entry (combination key=value) from properties file
    */
   private void parseEntry( Map.Entry<String,String> entry )
   {
      String entryKeyOrg = entry.getKey();
      // Keys are lowercased, so attribute and handler names are case-insensitive, and the case
      // labels below must stay lowercase. Two keys differing only in case land on the same
      // attribute, which the duplicate checks catch.
      String entryKey = entryKeyOrg.toLowerCase(Locale.ROOT);
      String entryValue = entry.getValue().trim();

      if (debugInit) {
         debug("=> Parsing entry: '" + entryKeyOrg + "=" + entryValue + "'");
      }

      // Check for <category>.level=<level>
      for (LogMgr.Category category : LogMgr.Category.values()) {
         if ((category.getName() + ".level").equals(entryKey)) {
            defaultLevels.put(category, parseLevel(entryKey, entryValue, currFile));
            return;
         }
      }

      // Check for handler.<hName>.<attribute>[.<index>]
      if (entryKey.startsWith("handler.")) {
         int start = "handler.".length();
         // Searching from start + 1 demands at least one character of handler name. E.g.
         // "handler.file.filter.2" yields name "file" and key "filter.2", then seq 2 and key
         // "filter".
         int ix = entryKey.indexOf('.', start + 1);
         if (ix < 0 || ix == entryKey.length() - 1) {
            throw unrecognizedKey(entryKey);
         }
         String name = entryKey.substring(start, ix);
         String key = entryKey.substring(ix + 1);
         int seq = 0; // default sequence number for filters

         // Sequence number of filter specified?
         ix = key.indexOf('.');
         if (ix > 0) {
            // Explicit sequence numbers start at 1. 0 is kept for the unnumbered form, so "filter"
            // and "filter.1" are separate slots.
            seq = parseIntValue(entryKey, key.substring(ix+1), 1);
            key = key.substring(0, ix);
         }

         // Locate definition of the handler
         HandlerDef hdef = handlerDefinitions.get(name);
         if (hdef == null) {
            hdef = new HandlerDef(name);
         }

         // Check parameter
         if ("filter".equals(key)) {
            if (hdef.filters == null) {
               hdef.filters = new TreeMap<>();
            }
            // Filters sit in a SortedMap by sequence number, so they are created and checked in
            // that order. Reusing a number replaces the earlier filter.
            parseFilter(hdef.filters, seq, entryValue);
         }
         else {
            // Only filter entries may carry a sequence suffix.
            if (seq != 0) {
               throw unrecognizedKey(entryKey);
            }
            switch (key) {

               case "type":
                  // handler.<hName>.type=<hType>
                  if (hdef.hType != HandlerType.UNDEFINED) {
                     throw duplicateEntryException(entryKey);
                  }
                  hdef.hType = checkHandlerType(entryKey, entryValue);
                  break;

               case "filename":
                  // handler.<hName>.fileName=<value>
                  if (hdef.fileName != null) {
                     throw duplicateEntryException(entryKey);
                  }
                  hdef.fileName = entryValue;
                  break;

               case "level":
                  // handler.<hName>.level=<level>
                  if (hdef.hLevel != LogMgr.Level.UNDEFINED) {
                     throw duplicateEntryException(entryKey);
                  }
                  hdef.hLevel = parseLevel(entryKey, entryValue, currFile);
                  break;

               case "categories":
                  // handler.<hName>.categories=<category list>
                  parseCategories(hdef, entryKey, entryValue);
                  break;

               case "filecount":
                  // handler.<hName>.fileCount=<int value>
                  if (hdef.fileCnt > -1) {
                     throw duplicateEntryException(entryKey);
                  }
                  hdef.fileCnt = parseIntValue(entryKey, entryValue, 1);
                  break;

               case "maxsize":
                  // handler.<hName>.maxSize=<int value>
                  if (hdef.maxSize > -1) {
                     throw duplicateEntryException(entryKey);
                  }
                  hdef.maxSize = checkSizeLimit(entryKey, entryValue);
                  break;

               case "perthread":
                  // handler.<hName>.perThread=<true/false>
                  hdef.perThread = parseBooleanValue(entryKey, entryValue);
                  break;

               case "pertag":
                  // handler.<hName>.perTag=<true/false>
                  hdef.perTag = parseBooleanValue(entryKey, entryValue);
                  break;

               case "includepackage":
                  // handler.<hName>.includePackage=<true/false>
                  hdef.inclPkg = parseBooleanValue(entryKey, entryValue);
                  break;

               default:
                  // <hName>.<attribute> unknown
                  throw unrecognizedKey(entryKey);
            }
         }

         // New or changed definition of the handler: update the map
         handlerDefinitions.put(name, hdef);
      }

      // Check for classDebug.<class name>=<log level>
      else if (entryKey.startsWith("classdebug.")) {

         // Uses the original key, so the class name keeps its case for lookups by
         // getClassLogLevel.
         String className = entryKeyOrg.substring("classdebug.".length());
         LogMgr.Level level = parseLevel(entryKey, entryValue, currFile);
         if (classLevels == null) {
            classLevels = new ConcurrentHashMap<>();
         }
         classLevels.put(className, level);
      }

      else {
         throw unrecognizedKey(entryKey);
      }
   }


   /**
    * Creates new handler definition from passed string definition
    *
    * @param definition String definition of user handler
    *
    * @return definition corresponding to the specified String
    */
   private HandlerDef parseDefinition( String definition )
   {
      if (Str.isEmpty(definition)) {
         throw new FndRuntimeException("No argument given");
      }
      if (debugInit) {
         debug("=> Parsing definition: '" + definition + "'");
      }

      // Parse the string and store the parameters in HandlerDef
      int paramNo = 0;

      HandlerDef handler = null;
      // StringTokenizer drops empty tokens, so "name;;t=console" is read as two parameters.
      // Parameter 0 is always the handler name.
      StringTokenizer st = new StringTokenizer(definition, ";");
      while (st.hasMoreTokens()) {
         String token = st.nextToken();
         if (debugInit) {
            debug("==> Parameter #" + paramNo + " is: '" + token + "'");
         }

         // First token is handler name
         if (paramNo == 0) {
            handler = new HandlerDef(token);
            // Marks the handler as added at run time; only such handlers can later be removed by
            // name.
            handler.dynamic = true;
         }
         else {
            if (handler == null) {
               throw new FndRuntimeException("Handler not initialized");
            }
            int ix = token.indexOf('=');
            // Requires at least one character on each side of '='; e.g. "t=" and "=x" are
            // rejected.
            if (ix < 1 || ix > token.length() - 2) {
               throw new FndRuntimeException("Syntax error in parameter #" + paramNo + ": [" + token + "]");
            }
            String key = token.substring(0, ix).trim();
            String value = token.substring(ix + 1).trim();
            if (debugInit) {
               debug("===> Parsing parameter: '" + key + "=" + value + "'");
            }

            switch (key) {

               case "p":
               case "path":
                  // Path and file name
                  handler.fileName = value;
                  break;

               case "f":
               case "file":
               case "filename":
                  // f, file and filename are placed under DEFAULT_LOGFILE_PATH, while p and path
                  // are used as given. All of them fill the same field, so the last one wins.
                  handler.fileName = DEFAULT_LOGFILE_PATH + value;
                  break;

               case "t":
               case "type":
                  // Handler type
                  handler.hType = checkHandlerType(key, value);
                  break;

               case "fcnt":
               case "filecount":
               case "fc":
                  handler.fileCnt = parseIntValue(key, value, 1);
                  break;

               case "max":
               case "maxsize":
               case "m":
                  // Maximum size
                  handler.maxSize = checkSizeLimit(key, value);
                  break;

               case "th":
               case "perthread":
                  // Per thread output flag
                  handler.perThread = parseBooleanValue(key, value);
                  break;

               case "tag":
               case "pertag":
                  // Per tag output flag
                  handler.perTag = parseBooleanValue(key, value);
                  break;

               case "l":
               case "level":
                  // Handler level
                  handler.hLevel = parseLevel(key, value, null);
                  break;

               case "c":
               case "cat":
               case "categories":
                  // Categories addressed by the handler
                  parseCategories(handler, key, value);
                  break;

               case "filter": {
                  int pos = value.indexOf(':');
                  // A value "2:spec" gives sequence 2. With no ':', or ':' at position 0, the
                  // whole value is taken as the spec with sequence 0.
                  int seq = pos < 1 ? 0 : parseIntValue(key, value.substring(0, pos), 1);
                  if (handler.filters == null) {
                     handler.filters = new TreeMap<>();
                  }
                  parseFilter(handler.filters, seq, pos < 1 ? value : value.substring(pos + 1));
                  break;
               }

               case "i":
               case "incl":
               case "includepackage":
                  // Include package name of active request in output?
                  handler.inclPkg = parseBooleanValue(key, value);
                  break;

               default:
                  // Unrecognized handler parameter
                  throw new FndRuntimeException("Unrecognized key '" + key + "'");
            }
         }

         paramNo++;
      }

      if (debugInit) {
         debug("==> Fixing defaults...");
      }

      // Fill in default values of important fields
      if (handler != null) {

         // Default handler type is text file
         if (handler.hType == HandlerType.UNDEFINED) {
            // A definition with only a name becomes a text-file handler writing to
            // DEFAULT_LOGFILE_PATH plus "<name>.log". Its variables are resolved later in
            // checkConsistence.
            handler.hType = HandlerType.TEXTFILE;
         }

         // Default filename
         if (Str.isEmpty(handler.fileName)) {
            handler.fileName = DEFAULT_LOGFILE_PATH + handler.hName + ".log";
         }

      }

      return handler;
   }


   /**
    * Parses log level from a String argument.
    * @param entry property name
    * @param value property value represented as String
    * @param fileName name of the properties file, or <code>null</code>
    *
    * @return parsed log level
    */
   private static LogMgr.Level parseLevel( String entry, String value, String fileName )
   {
      try {
         // Level names are case-insensitive. A null value ends in the same unrecognized-value
         // exception.
         return LogMgr.Level.valueOf(value.toUpperCase(Locale.ROOT));
      }
      catch (IllegalArgumentException | NullPointerException e) {
         throw unrecognizedValue(entry, value, fileName);
      }
   }


   /**
    * Checks correctness of the definition of the handler type
    * @return parsed handler type
    */
   private HandlerType checkHandlerType( String entry, String value )
   {
      try {
         return HandlerType.valueOf(value.toUpperCase(Locale.ROOT));
      }
      catch (IllegalArgumentException | NullPointerException e) {
         throw unrecognizedValue(entry, value, currFile);
      }
   }


   /**
    * Parses array of logging categories, sorts it and stores it in the handler definition.
    * The first character '!' makes exclusion list.
    *
    * @param handlerDef parsed Handler definition
    * @param value String definition of logging categories
    */
   private void parseCategories( HandlerDef handlerDef, String entry, String value )
   {
      value = (value == null) ? null : value.trim();
      if (Str.isEmpty(value)) {
         return;
      }

      // Parse text and build set of categories
      Set<LogMgr.Category> categories = new TreeSet<>();
      // '!' turns the list into an exclusion: start from all categories but PARENT and remove
      // those named. Excluding everything, like an empty list, leaves categories null, which
      // applyConfig treats as PARENT only.
      boolean exclude = value.charAt(0) == '!';
      if (exclude) {
         value = value.substring(1);
         categories.addAll(Arrays.asList(LogMgr.Category.values()));
         categories.remove(LogMgr.Category.PARENT);
      }

      StringTokenizer st = new StringTokenizer(value, ",");
      while (st.hasMoreTokens()) {
         String token = st.nextToken();
         token = token.trim().toUpperCase(Locale.ROOT);
         if (token.length() == 0) {
            continue;
         }
         try {
            LogMgr.Category category = LogMgr.Category.valueOf(token);
            if (exclude) {
               categories.remove(category);
            }
            else {
               categories.add(category);
            }
         }
         catch (IllegalArgumentException e) {
            // The whole list is reported, not just the bad token.
            throw unrecognizedValue(entry, value, currFile);
         }
      }

      // Set of categories exists ==> create array for handler
      handlerDef.categories = categories.isEmpty() ? null :
         categories.toArray(new LogMgr.Category[categories.size()]);
   }


   /**
    * Parses boolean value passed as String.
    * @param entry property name
    * @param value property value represented as String
    *
    * @return correct boolean value extracted from String
    */
   private boolean parseBooleanValue( String entry, String value )
   {
      // Accepts true/false and t/f in any case; anything else, including null, is rejected.
      if ("true".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value)) {
         return true;
      }
      if ("false".equalsIgnoreCase(value) || "f".equalsIgnoreCase(value)) {
         return false;
      }
      throw unrecognizedValue(entry, value, currFile);
   }


   /**
    * Parses integer value from a String argument.
    * @param entry property name
    * @param value property value represented as String
    * @param minLimit if value is smaller then an exception will be thrown
    *
    * @return correct integer value extracted from String
    */
   private int parseIntValue( String entry, String value, int minLimit )
   {
      // The same string serves as both the number and the message text.
      return parseIntValue(entry, value, value, minLimit);
   }


   /**
    * Parses integer value from a String argument.
    * @param entry property name
    * @param value property value represented as int
    * @param text property value represented as String
    * @param minLimit if value is smaller then an exception will be thrown
    *
    * @return correct integer value extracted from String
    */
   private int parseIntValue( String entry, String value, String text, int minLimit )
   {
      int cnt = 0;
      try {
         cnt = Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
         // text rather than value goes into the message, so a caller that stripped a unit suffix
         // still reports what was written.
         throw unrecognizedValue(entry, text, currFile);
      }
      if (cnt < minLimit) {
         throw invalidIntegerValue(entry, value, minLimit, true);
      }
      return cnt;
   }


   /**
    * Checks value of handler limit passed from String. Accepts limit in bytes or kilobytes
    * (8/8k), megabytes (8m/8M), gigabytes (4g/4G).
    */
   private int checkSizeLimit( String entry, String value )
   {
      if (Str.isEmpty(value)) {
         throw unrecognizedValue(entry, value, currFile);
      }

      String val = value.trim();
      int mult = 1;
      int len = val.length();
      // Only the last character is checked for a unit, so "8k" and "8 K" both mean 8192 bytes. Any
      // other last character leaves mult at 1, and the whole text must parse as an int of at least
      // 0.
      char ch = val.charAt(len - 1);
      if (ch == 'k' || ch == 'K') {
         mult = 1024;
      }
      else if (ch == 'm' || ch == 'M') {
         mult = 1024 * 1024;
      }
      else if (ch == 'g' || ch == 'G') {
         mult = 1024 * 1024 * 1024;
      }
      if (mult > 1) {
         val = val.substring(0, len - 1).trim();
      }
      // Cast to long before multiplying, so "3g" = 3 * 1073741824 = 3221225472 does not overflow
      // int and is rejected below. "8m" gives 8388608. The original text, unit included, is
      // reported if the number part does not parse.
      long limit = (long)parseIntValue(entry, val, value, 0) * mult;

      if (limit > Integer.MAX_VALUE) {
         throw invalidIntegerValue(entry, val, Integer.MAX_VALUE, false);
      }
      return (int)limit;
   }


   /**
    * Parses a filter definition [!]clsName[,arg1,arg2,...] and stores it in the given map
    * under the given sequence number.
    */
   private void parseFilter( SortedMap<Integer, FilterDef> filters, int seq, String value )
   {
      FilterDef filter = new FilterDef();

      // Basic [clsName, arg1, arg2, ...]
      int ix = value.indexOf(',');
      filter.clsName = ix < 0 ? value : value.substring(0, ix);
      // Everything after the first comma is split into arguments. A value without commas gets null
      // args, not an empty array.
      filter.args = ix < 0 ? null : value.substring(ix+1).split(",");

      // Filter class exclude definition?
      if (filter.clsName.startsWith("!")) {
         filter.exclude = true;
         filter.clsName = filter.clsName.substring(1);
      }

      // Build canonical name for short forms
      if (filter.clsName.indexOf('.') < 0) {
         // The '!' prefix is stripped first, then a name without any '.' is taken as a class in
         // ifs.fnd.log. E.g. "!Abc" becomes exclude with "ifs.fnd.log.Abc".
         filter.clsName = "ifs.fnd.log." + filter.clsName;
      }

      // Store filter in the container
      filters.put(seq, filter);
   }


   /**
    * Checks consistence of read definitions. It adds default extensions for some cases and tries to fil in all
    * missing information when possible. Throws exceptions in case of invalid values
    */
   private void checkConsistence()
   {
      if (debugInit) {
         debug("> Checking consistence...");
      }

      for (HandlerDef hdef : handlerDefinitions.values()) {

         if (debugInit) {
            debug("=> " + hdef);
         }

         // Every handler needs a type by now. ADD definitions get TEXTFILE from parseDefinition,
         // so in practice only properties entries reach this.
         if (hdef.hType == HandlerType.UNDEFINED) {
            throw undefinedHandlerType(hdef.hName);
         }

         if (hdef.hType == HandlerType.TEXTFILE || hdef.hType == HandlerType.XMLFILE) {
            if (hdef.fileName == null) {
               throw undefinedOutputFile(hdef.hName);
            }
            // Variables are resolved before the parent directory is created, so the real path is
            // made. Other separators become '/' so the lastIndexOf('/') split below works on every
            // platform.
            hdef.fileName = replaceSubstitutionVariables(hdef.fileName);
            if (File.separatorChar != '/') {
               hdef.fileName = hdef.fileName.replace(File.separatorChar, '/');
            }
            File parent = new File(hdef.fileName).getParentFile();
            if (parent != null && !parent.isDirectory()) {
               if (debugInit) {
                  debug("=> Creating parent directory for '" + hdef.fileName + "'");
               }
               try {
                  IoUtil.mkdirs(parent);
               }
               catch (IOException e) {
                  throw new RuntimeException(e);
               }
            }
            // -1 is the parser's "not given" marker, which the duplicate checks in parseEntry rely
            // on. Unset size and count become 0 and 10 here.
            if (hdef.maxSize == -1) {
               hdef.maxSize = 0;
            }
            if (hdef.fileCnt == -1) {
               hdef.fileCnt = 10;
            }

            // Establish position and define file extension when not present
            int ix = hdef.fileName.lastIndexOf('/');
            // The split uses the last '/' and then the last '.' of the name only, so dots in
            // directories do not count. E.g. "/x/logs/app.log" with fileCnt 10, perThread and
            // perTag gives "app", then "app.%g", then "%T.app.%g", then "%T.app.%g-%G". The result
            // is "/x/logs/%T.app.%g-%G.log".
            String fDir = ix == -1 ? "" : hdef.fileName.substring(0, ix + 1);
            String fName = ix == -1 ? hdef.fileName : hdef.fileName.substring(ix + 1);
            ix = fName.lastIndexOf('.');
            String fExt = ix == -1 ? "" : fName.substring(ix);
            fName = ix == -1 ? fName : fName.substring(0, ix);

            // Define "%g" variable when not present
            if (hdef.fileCnt > 1) {
               // %g is only required when rotating over more than one file. An explicit %g
               // anywhere in the name is kept where it is.
               if (patternPosition(fName, 'g') == -1) {
                  fName += ".%g";
               }
            }

            // Remove or add "%T." variable when necessary
            ix = patternPosition(fName, 'T');
            if (ix >= 0 && !hdef.perThread) {
               fName = fName.substring(0, ix) + fName.substring(ix + 2);
            }
            else if (ix < 0 && hdef.perThread) {
               fName = "%T." + fName;
            }

            // Remove or add "-%G" (the "-" is added if necessary) variable when necessary
            ix = patternPosition(fName, 'G');
            if (ix >= 0 && !hdef.perTag) {
               fName = fName.substring(0, ix) + fName.substring(ix + 2);
            }
            else if (ix < 0 && hdef.perTag) {
               fName = fName + "-%G";
            }

            // Build back full path name
            hdef.fileName = fDir + fName + fExt;
         }

         if (debugInit) {
            debug("=> Fixed " + hdef);
         }
      }
   }


   /**
    * Returns position of the first occurrence of pattern "%ch" in the given file name,
    * ignoring occurrences whose percentage sign is escaped by another percentage sign.
    * @param ch character used after percentage sign
    * @return position or -1 if not found
    */
   private int patternPosition( String fileName, char ch )
   {
      String pattern = "%" + ch;
      int ix = fileName.indexOf(pattern);
      if (ix == -1) {
         return -1;
      }

      // Now check preceding sign for percentage sign to be sure
      boolean found = true;
      // Counts the run of '%' directly before the match; an odd run means the match itself is
      // escaped. E.g. in "a%%g" the "%g" at index 2 follows one '%', so -1 is returned. In "a%%%g"
      // the run before index 3 is two, so 3 is returned. Only the first occurrence is examined.
      for (int i = ix - 1; i >= 0; i--) {
         if (fileName.charAt(i) == '%') {
            found = !found;
         }
         else {
            break;
         }
      }
      return found ? ix : -1;
   }


   /**
    * Creates new Handler and fills in all configuration attributes such as filter, formatter and level
    *
    * @return Handler just created
    */
   private Handler newIfsHandler( HandlerDef hdef )
   {
      Handler handler = null;
      try {

         if (hdef.hType == HandlerType.CONSOLE) {
            handler = new IfsConsoleHandler(System.out);
            Formatter fmt = new ConsoleFormatter(hdef.inclPkg);
            handler.setFormatter(fmt);
            if (debugInit) {
               debug("====> Adding console Handler");
            }
         }
         else if (hdef.hType == HandlerType.TEXTFILE || hdef.hType == HandlerType.XMLFILE) {
            // Per-thread or per-tag output uses DynamicFileHandler; otherwise a single
            // IfsFileHandler gets the size limit and file count.
            handler = hdef.perThread || hdef.perTag ?
               new DynamicFileHandler(hdef.fileName, hdef.maxSize, hdef.fileCnt) :
               new IfsFileHandler(hdef.fileName, hdef.maxSize, hdef.fileCnt);
            // Create new XML formatter if required; else use default one
            Formatter fmt = hdef.hType == HandlerType.XMLFILE ? new XMLFormatter() : new TextFileFormatter(hdef.inclPkg);
            handler.setFormatter(fmt);
            if (debugInit) {
               debug("====> Adding " + (hdef.hType == HandlerType.XMLFILE ? "xml" : "text") +
                     " file Handler: " + hdef.fileName);
            }
         }
         else {
            throw undefinedHandlerType(hdef.hName);
         }
      }
      catch (IOException e) {
         throw new FndRuntimeException(e);
      }

      // Create filter if necessary
      if (hdef.filters != null) {
         Filter filter = newFilter(hdef.filters.values().toArray(new FilterDef[0]));
         if (filter != null) {
            handler.setFilter(filter);
         }
      }

      // Handler accepts all levels unless a level is defined
      Level l = Level.ALL;
      // UNDEFINED means no handler threshold. Level.ALL leaves selection to the logger levels and
      // filters.
      if (hdef.hLevel != LogMgr.Level.UNDEFINED) {
         l = LoggerImpl.translateLevel(hdef.hLevel);
      }
      if (debugInit) {
         debug("====> Setting Level for Handler: " + l);
      }
      handler.setLevel(l);

      return handler;
   }


   /**
    * Creates new Java interface filter from parsed Handler filters.
    *
    * @param filters array of filter definitions
    */
   private Filter newFilter( FilterDef[] filters )
   {
      if (filters == null || filters.length == 0) {
         return null;
      }
      // A single filter is used directly; two or more are combined so that all must accept a
      // record.
      if (filters.length == 1) {
         return createIfsFilter(filters[0]);
      }
      return new CompoundFilter(filters);
   }


   /**
    * Creates instance of IFS filter from its definition.
    *
    * @return IFS filter instance
    */
   private IfsFilter createIfsFilter( FilterDef filterDef )
   {
      try {
         // The class needs an accessible no-arg constructor. A class that is not an IfsFilter
         // fails with ClassCastException, which also aborts the config call.
         IfsFilter filter = (IfsFilter) Class.forName(filterDef.clsName).newInstance();
         filter.init(filterDef.args, filterDef.exclude);
         return filter;
      }
      catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
         throw new FndRuntimeException(e);
      }
   }


   /**
    * Removes given Handler from all its Loggers and closes it.
    *
    * @param handler Handler to be removed
    * @param desc HandlerDesc describing the Handler
    */
   private void removeHandler( Handler handler, HandlerDesc desc )
   {
      for (java.util.logging.Logger logger : desc.loggers) {
         if (debugInit) {
            debug("===> Removing Handler [" + desc.definition.hName + "] from Logger '" + logger.getName() + "'");
         }
         logger.removeHandler(handler);
      }
      // The filter is dropped first, so the closing notice is not filtered out before close.
      handler.setFilter(null);
      handler.publish(new LogRecord(Level.SEVERE, ">>>>> HANDLER [" + desc.definition.hName + "] CLOSED AND REMOVED <<<<<"));
      handler.close();
      if (debugInit) {
         debug("====> Handler removed and closed");
      }
   }


   /**
    * Applies the current configuration to the running application. It renews all necessary informations and resets
    * whole logging system inside JVM.
    * @param mode mode of operation
    *
    * @return String describing the result of configuration
    */
   private String applyConfig( Mode mode )
   {
      boolean levelsChanged = false;
      Map<Handler, HandlerDesc> handlers = new HashMap<>();
      Map<LogMgr.Category, java.util.logging.Logger> loggers = new HashMap<>(); // All loggers used
      int removed = 0;
      int added = 0;

      // Get Global IFS logger
      java.util.logging.Logger parent = LoggerImpl.getLogger(LogMgr.Category.PARENT.loggerName);
      // All scanning and changes happen under the parent logger's monitor, so concurrent config
      // calls do not interleave removal and addition. On a normal exit, ancestor handlers are
      // switched off on the parent, so IFS records are not also written by the root logger's
      // handlers.
      synchronized (parent) {

         // Record all existing Handlers and determine level for each Logger[Category]
         if (debugInit) {
            debug("=> Scanning all category Loggers...");
         }
         for (LogMgr.Category category : LogMgr.Category.values()) {
            java.util.logging.Logger logger = LoggerImpl.getLogger(category.loggerName);
            loggers.put(category, logger);

            if (debugInit) {
               debug("==> Obtaining all defined Handlers at category Logger [" + category.loggerName + "]");
            }

            // Get definition of any Handler already added to the logger
            for (Handler handler : logger.getHandlers()) {
               String handlerClass = handler.getClass().getName();

               if (debugInit) {
                  debug("===> Found Handler [" + handler.toString() + "]");
               }

               // Check if it is a IFS Handler
               if (!handlerClass.startsWith("ifs.fnd.log.")) {
                  if (debugInit) {
                     debug("====> Not IfsHandler; skipping");
                  }
                  continue;
               }

               // On synching to configuration to re-initialization ==> no action
               if (mode == Mode.INIT) {
                  if (debugInit) {
                     debug("====> IfsHandler already initialized by another application; returning");
                  }
                  return "Logging framework already initialized";
               }

               // Locate handler model from map
               HandlerDesc desc = handlers.get(handler);
               // One handler instance attached to several category loggers is described once. Each
               // logger is added to desc.loggers so removeHandler can detach it from all of them.
               if (desc == null) {
                  desc = new HandlerDesc();
                  // Each handler carries its own serialized HandlerDef, set by setDefinition in
                  // the add loop below. Every config call starts with a fresh LoggerConfig, so
                  // this is how a later REREAD, ADD or REMOVE learns what an already attached
                  // handler was built from.
                  desc.definition = HandlerDef.deserialize(getHandlerDefinition(handler));
                  if (debugInit) {
                     debug("====> Adding handler to map");
                  }
                  handlers.put(handler, desc);
               }
               desc.loggers.add(logger);
            }

            // defaultLevels is filled only when properties are loaded (INIT, REREAD). For ADD and
            // REMOVE it is null, and logger levels are left as they are.
            if (defaultLevels != null) {

               // Set new level for the Logger unless identical to the previous one
               Level oldLevel = logger.getLevel();
               Level newLevel = LoggerImpl.translateLevel(defaultLevels.get(category));
               if (debugInit) {
                  debug("==> Checking default level for [" + category + "]: " + oldLevel + "->" + newLevel);
               }
               // A level is set only on a real change, and levelsChanged drives the result text.
               // Both null means the logger keeps inheriting.
               if ((oldLevel != null && !oldLevel.equals(newLevel)) || (oldLevel == null && newLevel != null)) {
                  levelsChanged = true;
                  if (debugInit) {
                     debug("---> Setting level for Logger [" + logger + "/" + logger.getName() + "]: " + newLevel);
                  }
                  logger.setLevel(newLevel);
               }
            }
         }
         if (debugInit) {
            debug("=> All Loggers and Handlers scanned");
         }

         // Remove Handlers that neither exist now
         if (debugInit) {
            debug("=> Analyzing collected IfsHandlers...");
         }
         for (Map.Entry<Handler, HandlerDesc> entry : handlers.entrySet()) {
            Handler handler = entry.getKey();
            HandlerDesc desc = entry.getValue();

            // Remove handler when definition is changed or does not exist
            HandlerDef newDef = handlerDefinitions.get(desc.definition.hName);
            if (debugInit) {
               debug("==> Found Handler [" + desc.definition.hName + "/" + (desc.definition.dynamic ? "D" : "S") + "/" + handler.toString() + "]");
            }
            switch (mode) {

               case INIT:
                  break;

               case REREAD:
                  // An unchanged handler stays attached, and its definition is dropped from
                  // handlerDefinitions so the add loop does not create a second copy. A changed
                  // one, or one no longer defined (newDef null), is closed here. If it is still
                  // defined, it is recreated below from the new definition.
                  if (desc.definition.equalTo(newDef)) {
                     handlerDefinitions.remove(desc.definition.hName);
                  }
                  else {
                     removeHandler(handler, desc);
                     removed++;
                  }
                  break;

               case ADD:
                  if (newDef != null) {
                     // In ADD mode, handlerDefinitions holds only the new definition, so an
                     // attached handler with the same name is refused.
                     throw new FndRuntimeException("Handler [" + desc.definition.hName + "] already exists");
                  }
                  break;

               case REMOVE:
                  // In REMOVE mode, handlerDefinitions holds only the names to remove. Handlers
                  // loaded from properties files (dynamic false) cannot be removed this way. The
                  // exception does not re-attach handlers already removed earlier in this loop.
                  if (newDef != null) {
                     if (desc.definition.dynamic) {
                        removeHandler(handler, desc);
                        removed++;
                     }
                     else {
                        throw new FndRuntimeException("Only dynamically added handlers can be removed");
                     }
                  }
                  break;
            }
         }
         if (debugInit) {
            debug("=> Collected IfsHandlers analyzed");
         }

         // Initialize new Handlers
         if (mode != Mode.REMOVE) {
            if (debugInit) {
               debug("=> Adding IfsHandlers...");
            }
            for (HandlerDef hdef : handlerDefinitions.values()) {

               if (debugInit) {
                  debug("==> Found Handler [" + hdef.hName + "/" + (hdef.dynamic ? "D" : "S") + "]");
               }
               Handler handler = newIfsHandler(hdef);

               // Register the handler to all configured categories
               for (LogMgr.Category category : hdef.categories != null ?
                  hdef.categories : new LogMgr.Category[]{LogMgr.Category.PARENT})
               {
                  // A handler without categories is attached only to PARENT. With categories, it
                  // is attached to each listed category logger, taken from the map filled during
                  // the scan.
                  java.util.logging.Logger logger = loggers.get(category);
                  if (debugInit) {
                     debug("===> Adding Handler [" + hdef.hName + "] to Logger '" + category.loggerName + "'");
                  }
                  logger.addHandler(handler);
               }

               if (debugInit) {
                  debug("--> Adding Handler definition to [" + handler.toString() + "]");
               }
               ((IfsHandler)handler).setDefinition(hdef.serialize());
               added++;
            }
            if (debugInit) {
               debug("=>All IfsHandlers added");
            }
         }

         // Turn off the automatic ancestor handlers
         parent.setUseParentHandlers(false);
      }

      if (debugInit) {
         debug("====> Removed #" + removed + " Handlers, added #" + added + " Handlers");
      }
      if (levelsChanged && debugInit) {
         StringBuilder buf = new StringBuilder();
         for (LogMgr.Category category : LogMgr.Category.values()) {
            buf.append(buf.length() == 0 ? "[" : ", ")
               .append(category.toString())
               .append(':')
               .append(LoggerImpl.getDefaultLevel(category).toString());
         }
         buf.append(']');
         debug("=> Default levels: " + buf.toString());
      }

      return (levelsChanged ? "Levels have been changed, " : "") + "Handlers added #" + added + ", removed #" + removed;
   }


   /**
    * Obtains current definition of given Handler
    *
    * @param handler Handler to ask for definition
    *
    * @return String description of Handler
    */
   private String[] getHandlerDefinition( Handler handler )
   {
      try {
         // The method is looked up by name and invoked reflectively rather than reached through a
         // cast. Any handler in ifs.fnd.log. with a public no-arg getDefinition returning String[]
         // can be read. Anything else ends in FndRuntimeException, which aborts the whole config
         // call.
         Method method = handler.getClass().getMethod("getDefinition");
         Object result = method.invoke(handler);
         if (!(result instanceof String[])) {
            throw new FndRuntimeException("Handler.getDescription() returned &1 instead of String[]", result == null ? "null" : result.getClass().getName());
         }
         return (String[])result;
      }
      catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
         ex.printStackTrace(System.out);
         throw new FndRuntimeException("Exception [&1] while obtaining Handler definition", ex.getMessage());
      }
   }


   /**
    * Map of IFS variables used for substitution in property values
    */
   private static final Map<String, String> VARIABLE_MAP = new HashMap<>();
   static {
      VARIABLE_MAP.put("IFS_HOME", IfsConstants.IFS_HOME);
      VARIABLE_MAP.put("IFS_INSTANCE", IfsConstants.IFS_INSTANCE);
      VARIABLE_MAP.put("IFS_CONFIG_DIR", IfsConstants.IFS_CONFIG_DIR);
      VARIABLE_MAP.put("IFS_MWS_SERVER", IfsConstants.IFS_MWS_SERVER);
   }


   /**
    * Character enclosing the name of a substitution variable
    */
   private static final char VARIABLE_SEPARATOR = '@';


   /**
    * Replaces all IFS variables in the path string.
    */
   private String replaceSubstitutionVariables( String text )
   {
      if (debugInit) {
         debug("==> Replacing variable references in '" + text + "'");
      }
      char sep = VARIABLE_SEPARATOR;

      for (Map.Entry<String, String> entry : VARIABLE_MAP.entrySet()) {
         String from = sep + entry.getKey() + sep;
         String to = entry.getValue();
         if (to == null) {
            // A variable with no value leaves its @NAME@ reference in the text.
            continue;
         }
         if (debugInit) {
            debug("===> Replacing variable reference [" + from + "] with value [" + to + "]");
         }
         text = Str.replace(text, from, to, true);
      }
      if (debugInit) {
         debug("==> Replaced variable references in '" + text + "'");
      }
      return text;
   }


   // ---------------------------------------
   // Auxiliary exception constructors
   // ---------------------------------------

   private FndRuntimeException duplicateEntryException( String entry )
   {
      return new FndRuntimeException("Duplicate definition of entry '&1' in properties file '&2'.", entry, currFile);
   }


   /**
    * Returns FndRuntimeException for an unrecognized value of an entry, mentioning the properties file if known.
    */
   private static FndRuntimeException unrecognizedValue( String entry, String value, String fileName )
   {
      if (fileName == null) {
         return new FndRuntimeException("Unrecognized value '&1' of entry '&2'.", value, entry);
      }
      return new FndRuntimeException("Unrecognized value '&1' of entry '&2' in properties file '&3'.", value, entry, fileName);
   }


   private FndRuntimeException unrecognizedKey( String entry )
   {
      return new FndRuntimeException("Unrecognized entry '&1' in properties file '&2'.", entry, currFile);
   }


   private FndRuntimeException undefinedHandlerType( String name )
   {
      return new FndRuntimeException("Undefined type for handler '&1' in properties file '&2'.", name, currFile);
   }


   private FndRuntimeException undefinedOutputFile( String name )
   {
      return new FndRuntimeException("Undefined output file for handler '&1' in properties file '&2'.", name, currFile);
   }


   private FndRuntimeException invalidIntegerValue( String entry, String value, int limit, boolean greater )
   {
      return new FndRuntimeException(
                        "Invalid value '&1' of entry '&2' in properties file '&3'. Must be equal or &4 then '&5'",
                value, entry, currFile, greater ? "greater" : "less", limit);
   }


   // ---------------------------------------
   // Auxiliary methods for testing purposes
   // ---------------------------------------

   private void showProperties() throws IOException
   {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      properties.store(os, "Comments");
      debug(Str.bytesUtf8ToString(os.toByteArray()));
   }



   // Main method only for testing
   public static void main( String[] args ) throws IOException
   {
      // Registers the JVM shutdown hook before any logger exists, as LogMgr does.
      Util.initClass(IfsShutdownHook.class);
      LoggerConfig cfg = new LoggerConfig();
      cfg.doConfig(Mode.INIT);
      cfg.showProperties();
   }


   /**
    * Prints trace to the standard output.
    */
   static void debug( String line )
   {
      // Diagnostics go to standard output rather than through the logging framework being
      // configured.
      System.out.println("LoggerConfig: " + line);
   }
}
