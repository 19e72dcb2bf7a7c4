package ifs.fnd.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the property sets. Properties are loaded from the "ifs:" group of the
 * ifs.startupProperty system property (see IfsSystemProperty).
 */
public abstract class FndProperties {

   /**
    * The published property set.
    */
   protected static volatile FndProperties ifsProperties;

   private final Map<String,String> properties = new HashMap<>();

   /**
    * Loads the "ifs:" startup properties into this instance.
    */
   protected void loadImpl() {
      for (Map.Entry<String,String> e : IfsSystemProperty.getIfsStartupProperties().entrySet()) {
         properties.put(e.getKey(), e.getValue());
         if (isLogInfo())
            logInfo("Loaded IFS property " + e.getKey());
      }
   }

   /**
    * Returns the value of the property, or null if it is not set.
    */
   public String getString(String name) {
      return properties.get(name);
   }

   public String getString(String name, String defaultValue) {
      String value = getString(name);
      return value == null ? defaultValue : value;
   }

   /**
    * Returns the property as an int; a missing or non-numeric value gives the default.
    */
   public int getInt(String name, int defaultValue) {
      String value = getString(name);
      if (value == null)
         return defaultValue;
      try {
         return Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e) {
         logError(e, "IFS property '" + name + "' is not a number: " + value);
         return defaultValue;
      }
   }

   /**
    * Returns the value of a required property.
    * @throws FndRuntimeException if the property is not set
    */
   public String forceString(String name) {
      String value = getString(name);
      if (value == null) {
         logError("Required IFS property '" + name + "' is not defined");
         throw new FndRuntimeException("Required IFS property '&1' is not defined", name);
      }
      return value;
   }

   /**
    * Returns a required property as a boolean ("true" in any case is true).
    * @throws FndRuntimeException if the property is not set
    */
   public boolean forceBoolean(String name) {
      return Boolean.parseBoolean(forceString(name).trim());
   }

   protected abstract boolean isLogInfo();

   protected abstract void logInfo(String text);

   protected abstract void logError(String text);

   protected abstract void logError(Throwable t);

   protected abstract void logError(Throwable t, String text);
}
