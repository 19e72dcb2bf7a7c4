package ifs.fnd.service;

public class IfsConstants {

   /** For character-set conversions, use this instead of a platform dependent default */
   public static final String UTF8 = "UTF-8";

   /** The content of the fndext.home Java system property. */
   public static final String IFS_HOME = System.getProperty("fndext.home");

   /** The content of the fndext.instance Java system property. */
   public static final String IFS_INSTANCE = System.getProperty("fndext.instance");

   /** The content of the weblogic.Name Java system property, "WildFly" if not set. */
   public static final String IFS_MWS_SERVER = System.getProperty("weblogic.Name", "WildFly");

   /** The content of the fndext.configDir Java system property. */
   public static final String IFS_CONFIG_DIR = System.getProperty("fndext.configDir");

   /** For building strings with platform-dependent newlines. */
   public static final String LINE_SEPARATOR = System.getProperty("line.separator");

   /** A "system user" account. */
   public static final String SYSTEM_USER = "IFSSYS";

   // ******************** Delimiter (separator) characters:

   /** Separates segments in a string. */
   public static final char TEXT_SEPARATOR = '^';

   /** Separates fields in a message. */
   public static final char FIELD_SEPARATOR = (char)31;

   /** Lexically separates records in a message */
   public static final char RECORD_SEPARATOR = (char)30;

   /** Lexically separates groups of records in a message */
   public static final char GROUP_SEPARATOR = (char)29;

   /** Lexically separates file objects in a message */
   public static final char FILE_SEPARATOR = (char)28;

}
