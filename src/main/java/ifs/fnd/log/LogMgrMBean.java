/*
 * Declares the management operations that LogMgr implements as a standard MBean pair. For each
 * logging category there is a getter that reads the global default as a level name and a setter
 * that takes a level name. Further operations add or remove class loggers and handler definitions
 * and reread the configuration file, each answering with a String. None of them touch per-thread
 * levels.
 */
package ifs.fnd.log;

/** MBean interface for allowing control the logging
 *  ifs.fnd.log.LogMgr .
*/

public interface LogMgrMBean {
   
   String getDefaultLevel();
   
   void setDefaultLevel(String level);
   
   
   String getDefaultFrameworkLevel();
   
   void setDefaultFrameworkLevel(String level);

   
   String getDefaultGatewayLevel();
   
   void setDefaultGatewayLevel(String level);


   String getDefaultIntegrationLevel();
   
   void setDefaultIntegrationLevel(String level);


   String getDefaultBatchProcessorLevel();
   
   void setDefaultBatchProcessorLevel(String level);


   String getDefaultCallSequenceLevel();
   
   void setDefaultCallSequenceLevel(String level);


   String getDefaultApplicationLevel();
   
   void setDefaultApplicationLevel(String level);


   String getDefaultDatabaseLevel();
   
   void setDefaultDatabaseLevel(String level);


   String getDefaultRequestLevel();
   
   void setDefaultRequestLevel(String level);


   String getDefaultResponseLevel();
   
   void setDefaultResponseLevel(String level);


   String getDefaultSecurityLevel();
   
   void setDefaultSecurityLevel(String level);


   String getDefaultTimingsLevel();
   
   void setDefaultTimingsLevel(String level);

   
   /**
    * Definitions and names are passed on to LoggerConfig exactly as given.
    */
   String addClassLogger(String definition);
   
   String removeClassLogger(String name);
   
   String addHandlerDefinition(String definition);
   
   String removeHandlerDefinitions(String names);
   
   String rereadConfigFile();
}
