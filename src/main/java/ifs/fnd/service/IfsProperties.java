/*
 * Exposes framework settings as static getters that all read the shared static ifsProperties
 * field, and routes the logging hooks inherited from FndProperties to the framework logger. The
 * static initializer stores an instance before load() has ever run. load() then builds and fills a
 * replacement and swaps it in, so every getter reads whichever set was published last.
 */
package ifs.fnd.service;

import ifs.fnd.log.LogMgr;

public final class IfsProperties extends FndProperties {

  static {
    // Gives the getters a non-null instance to read even if load() is never called.
    ifsProperties = new IfsProperties();
  }

  public static void load() {
    // Load into a new instance and publish it only after loading succeeded.
    FndProperties p = new IfsProperties();
    p.loadImpl();
    // If loadImpl throws, this assignment is skipped and the previously published set stays in
    // use.
    ifsProperties = p;
  }

  public static boolean getChangePasswordEnabled() {
    return ifsProperties.forceBoolean("ifs.changePasswordEnabled");
  }


  /**
   * Passes 10 as the fallback value; getMaxFetchSize below passes 30.
   */
  public static int getDefaultFetchSize() {
    return ifsProperties.getInt("ifs.defaultFetchSize", 10);

  }

  public static int getMaxFetchSize() {
    return ifsProperties.getInt("ifs.maxFetchSize", 30);
  }

  public static int getStatementCacheSize() {
    return ifsProperties.getInt("ifs.statementCacheSize", 100);
  }

  public static int getDefaultStatementExecutionTimeout() {
    return ifsProperties.getInt("ifs.defaultStatementExecutionTimeout", 1800);
  }

  public static String getTransformerFactory() {
    return ifsProperties.getString("fnd.transformerFactory");
  }

  public static String getTeamServer() {
    return ifsProperties.getString("ifs.teamServer");
  }

  public static String getCompressionLevel() {
    // The value is upper-cased, so "fast" and "Fast" both come back as "FAST", and the default
    // gives "BEST".
    return ifsProperties.getString("ifs.compressionLevel", "BEST").
        toUpperCase();
  }

  public static String getConnectionString() {
    return ifsProperties.forceString("ifs.connectionString");
  }

  public static String getConnectUser() {
    return ifsProperties.getString("ifs.connectUser","IFSCONNECT");
  }

  public static String getConnectPassword() {
    return ifsProperties.forceString("ifs.connectPassword");
  }

  public static String getJdbcUrl() {
    return ifsProperties.getString("ifs.jdbcUrl");
  }

  public static String getApplicationOwner() {
    return ifsProperties.getString("ifs.appOwner");
  }

  /**
   * Generic lookup for keys that have no dedicated getter here, with the caller choosing the
   * fallback.
   */
  public static String getProperty(String name, String def) {
    return ifsProperties.getString(name, def);
  }

  /**
   * Returns the currently published property set.
   */
  public static IfsProperties getSnapshot() {
    // Both assignments in this class store IfsProperties objects, which is why this cast holds.
    return (IfsProperties) ifsProperties;
  }

  // always returns an empty string
  public static String getFullyQualifiedDomainName() {
    return "";

  }


  /**
   * Reports the framework logger's info flag, so the info call below can be skipped when info
   * output is off.
   */
  @Override
  protected boolean isLogInfo() {
    return LogMgr.getFrameworkLogger().info;
  }

  @Override
  protected void logInfo(String text) {
    LogMgr.getFrameworkLogger().info(text);
  }

  @Override
  protected void logError(String text) {
    LogMgr.getFrameworkLogger().error(text);
  }

  @Override
  protected void logError(Throwable t) {
    LogMgr.getFrameworkLogger().error(t);
  }

  @Override
  protected void logError(Throwable t, String text) {
    LogMgr.getFrameworkLogger().error(t, text);
  }

}
