/*
 * Times each request handled by this logger and the database calls made during it, then writes a
 * summary when the request ends. startRequest stamps a start time and adds a request tag.
 * Durations then go into a shared list, either from beforeDbCall/afterDbCall pairs or from a
 * Counter made by createCounter. endRequest sums that list, reports it and removes the tag.
 * Nothing is recorded while requestId is null, that is, before startRequest or after endRequest. A
 * Counter also derives the statement's Oracle SQL ID and hash value from its MD5 digest and, at
 * debug level, checks them against V$SQL.
 */
package ifs.fnd.log;

import ifs.fnd.service.IfsConstants;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.util.Str;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TimingsLogger  extends StdLogger
{
   /**
    * Captured when the class loads; request ids are millisecond offsets from this moment, so they
    * stay short.
    */
   private static final long serverStartTime = System.currentTimeMillis();
   
   private String requestId;      
   private String requestTag;
   private long   requestStart;
   /**
    * Holds one entry per afterDbCall or finished Counter. It is cleared by startRequest and summed
    * by endRequest.
    */
   private final List<Long> dbTimes = new ArrayList<>();
   /**
    * Zero means no single-statement timing is open; afterDbCall relies on this to detect a call
    * without a matching beforeDbCall.
    */
   private long currStmtStart;
   
   
   TimingsLogger( ThreadLoggers loggers, ThreadLoggers.ThreadLogger threadLogger, String name, boolean warning, boolean info, boolean trace, boolean debug )
   {
      super( loggers, threadLogger, name, warning, info, trace, debug );      
   }
   
   public void startRequest()
   {
      startRequest(true);
   }
   
   public void startRequest( boolean interactive )
   {
      this.requestStart = System.currentTimeMillis(); 
      // Hex of the elapsed time since class load. For example, 255000 ms after load gives "3e418".
      this.requestId = Long.toUnsignedString(requestStart - serverStartTime, 16);
      this.dbTimes.clear();
      this.currStmtStart = 0L;
      // The prefix keeps interactive and background requests apart in tagged log output; the same
      // tag string must be passed to removeTag later.
      this.requestTag = (interactive ? "REQID:" : "BKGID:") + this.requestId;
      addTag(this.requestTag);
      if (this.info) this.info("Starting &1 request...", interactive ? "HTTP" : "background");
   }
   
   public String getReaquestId()
   {
      // Joins the server constant, the thread id and the hex request id. It returns null when no
      // request is active.
      return this.requestId != null ? IfsConstants.IFS_MWS_SERVER + "-" + this.loggers.threadId + "-" + this.requestId : null;
   }
   
   // For single JDBC statements or unknown amount of statements inside a method
   public void beforeDbCall( String sql ) 
   {
      // Calls outside an active request are ignored, so no start time is recorded.
      if (this.requestId == null) return;
      this.currStmtStart = System.currentTimeMillis();
      if (this.debug) 
      {
         this.debug("Starting DB call with statement:\n&1\n", sql);
      }
      else if (this.trace)
      {
         // At trace level, only the first 50 characters of the statement are logged.
         this.trace("Starting DB call [&1...]", sql != null && sql.length() > 50 ? sql.substring(0, 50) : sql);
      }
   }

   // For single JDBC statements or unknown amount of statements inside a method
   public void afterDbCall()
   {
      if (this.requestId == null) return;
      // A non-zero start time shows that beforeDbCall ran in this request; its elapsed time
      // becomes one list entry.
      if (this.currStmtStart > 0L)
      {         
         long dbTime = System.currentTimeMillis() - this.currStmtStart;
         this.dbTimes.add(dbTime);
         if (this.info) this.info("DB call time: &1 ms", dbTime);
      }
      else
      {
         this.warning("Method afterDbCall() called without beforeDbCall()");
      }
      // Resetting the start time means a second afterDbCall without a new beforeDbCall reaches the
      // warning branch.
      this.currStmtStart = 0L;
   }

   public void endRequest()
   {
      if (this.requestId == null)
      {
         this.warning("Request not initiated!");
         return;
      }
      // Counts and sums every recorded DB time. For example, entries 12 and 30 give 2 calls and 42
      // ms.
      long reqTime = System.currentTimeMillis() - this.requestStart; 
      int cnt   = 0;  
      long tot = 0L;
      for (long t : this.dbTimes)
      {
         tot += t;
         cnt++;         
      }
      this.warning("Total request time: &1 ms, number of DB calls: &2, total time of DB calls: &3 ms", 
                   reqTime, cnt, tot);
      // Clearing the id turns later DB-call recording into a no-op. The list itself is kept until
      // the next startRequest clears it.
      this.requestId = null;
      removeTag(this.requestTag);
   }
   
   // For multiple JDBC statements inside a method
   public Counter createCounter(String sql)
   {
      return new Counter(this, sql);
   }
   

   /**
    * Times several executions of one statement as one DB call. Call start/stop around each
    * execution, then finish once to add the accumulated total to the owning logger.
    */
   public static final class Counter {
      private static final String JDBC_URL = IfsProperties.getJdbcUrl();
      private static final String APP_OWNER = IfsProperties.getApplicationOwner();
      private static final String APP_OWNER_PWD = IfsProperties.getProperty("ifs.appOwnerPassword", "<app-owner-password>");
      /**
       * Its 32 symbols act as base-32 digits, indexed by each 5-bit group of the SQL ID.
       */
      private static final String ALPHABET = "0123456789abcdfghjkmnpqrstuvwxyz";
      private static Driver driver;
     
      private final TimingsLogger log;
      private final String sql;
      /**
       * Zero means no interval is running. stop and finish test for this.
       */
      private long start = 0;
      private long totTime = 0;
      private int counter = 0;      
      private boolean finished = false;
      private final String sqlId;
      private final String oraHash;

      private Counter( TimingsLogger logger, String sqlText )
      {
         this.log = logger;
         this.sql = sqlText;
         String md5hex = null;
         // The digest is computed only when info logging is on. Otherwise sqlId and oraHash stay
         // null.
         if (logger.info)
         {
            md5hex = computeMd5(sqlText, logger);
         }
         this.sqlId  = md5hex == null ? null : computeOraSqlId(md5hex);
         this.oraHash = md5hex == null ? null : computeOraHash(md5hex);
         // The first interval begins at construction, so counter is already 1 before any explicit
         // start call.
         this.start();
         if (this.log.requestId == null) return;
         if (this.log.debug)
         {
            this.log.debug("Starting DB call with statement:\n&1\n", sql);
         }
         else if (this.log.trace)
         {
            this.log.trace("Starting DB call [&1...]", sql != null && sql.length() > 50 ? sql.substring(0, 50) : sql);
         }
         
      }
      
      public void start()
      {
         this.start = System.currentTimeMillis();
         this.counter++;
      }
      
      public void stop()
      {
         if (this.start > 0)
         {         
            this.totTime += System.currentTimeMillis() - this.start;
         }
         else if (this.log.warning)
         {
            this.log.warning("Method Counter.stop() called without Counter.start()");
         }
         // Resetting start means a second stop without a start takes the warning branch and adds
         // no time.
         this.start = 0;
      }      
      
      public void finish()
      {
         // Repeat calls return here, so a total is added to dbTimes at most once per Counter.
         if (this.finished) return;
         if (this.start > 0) this.stop();
         this.finished = true;
         if (this.log.requestId == null) return;
         // The accumulated time counts as a single entry, so endRequest counts one DB call however
         // many accesses were timed.
         this.log.dbTimes.add(totTime);
         if (this.log.info) 
         {
            String verStatus = "";
            Logger clslog = LogMgr.getClassLogger(TimingsLogger.class);
            if (clslog.debug)
            {
               try
               {
                  // Checking opens a database connection, so it runs only when the class logger
                  // has debug enabled. Any runtime failure is reported as "verification failed".
                  verStatus = checkSqlId(clslog) ? " (verified)" : " (wrong SQL ID)";
               }
               catch (RuntimeException e)
               {
                  verStatus = " (verification failed)";
               }
            }
            this.log.info("DB call time: &1 ms [&2 access(es)]; SQL ID/HASH: &3/&4&5", 
                          this.totTime, this.counter, this.sqlId, this.oraHash, verStatus);
         }
      }
      
      
      private String computeOraSqlId(String md5hex)
      {
         StringBuilder buf = new StringBuilder();
         // Takes digest bytes 8 to 15 as two 4-byte words and reverses the byte order inside each
         // word before building the 64-bit number.
         buf.append(md5hex.substring(22, 24));
         buf.append(md5hex.substring(20, 22));
         buf.append(md5hex.substring(18, 20));
         buf.append(md5hex.substring(16, 18));
         buf.append(md5hex.substring(30, 32));
         buf.append(md5hex.substring(28, 30));
         buf.append(md5hex.substring(26, 28));
         buf.append(md5hex.substring(24, 26));
         String binNum = new BigInteger(buf.toString(), 16).toString(2);
         buf.setLength(0);
         // Left-pads the binary string to exactly 64 bits so the fixed group offsets below line
         // up.
         for (int i = 64 - binNum.length(); i > 0; i--) buf.append('0');
         buf.append(binNum);
         binNum = buf.toString();
         buf.setLength(0);
         for (int i = 0; i < 13; i++)
         {
            // Splits the 64 bits into 13 digits: 4 bits first, then twelve groups of 5 bits. For
            // example, i=1 reads bits 4 to 8 and i=12 reads bits 59 to 63.
            String binGroup = i == 0 ? binNum.substring(0, 4) : binNum.substring(i*5-1, i*5+4);
            buf.append(ALPHABET.charAt(Integer.parseInt(binGroup, 2)));
         }   
         return buf.toString(); 
      }
      
      
      private String computeOraHash(String md5hex)
      {
         StringBuilder buf = new StringBuilder();
         buf.append(md5hex.substring(30, 32));
         buf.append(md5hex.substring(28, 30));
         buf.append(md5hex.substring(26, 28));
         buf.append(md5hex.substring(24, 26));
         // Reverses the last 4 digest bytes and prints them as decimal. For example, hex
         // "0a0b0c0d" becomes 0x0d0c0b0a, which is 218893066.
         return new BigInteger(buf.toString(), 16).toString();
      }
      
      
      private String computeMd5( String stmt, Logger log )
      {
         // Empty or null text yields null, which leaves both the SQL ID and the hash null.
         if (Str.isEmpty(stmt)) return null;
         MessageDigest md5Digest;
         try
         {
            md5Digest = MessageDigest.getInstance("MD5");
         }
         catch (NoSuchAlgorithmException e)
         {
            if (log.warning) log.warning(e, "Cannot compute MD5 sum");
            return null;
         }
         
         byte[] stmtBytes = Str.getUtf8Bytes(stmt);
         byte[] stmtBytesNull = new byte[stmtBytes.length+1];
         System.arraycopy(stmtBytes, 0, stmtBytesNull, 0, stmtBytes.length);
         stmtBytesNull[stmtBytes.length] = 0; // statement text is hashed with a terminating zero byte
         byte[] md5bytes = md5Digest.digest(stmtBytesNull);
         StringBuilder buf = new StringBuilder();
         for (int i = 0; i < md5bytes.length; i++)
         {
            // Adding 0x100 forces three hex digits, and dropping the first leaves a zero-padded
            // pair. For example, 0x05 gives "105" and then "05", so the result is 32 characters.
            buf.append(Integer.toString((md5bytes[i] & 0xff) + 0x100, 16).substring(1));
         }
         return buf.toString();
      }

      
      private boolean checkSqlId( Logger clslog )
      {
         if (clslog.debug)
         {
            clslog.debug("Checking sql Id [&1] for [&2]", this.sqlId, 
                         (this.sql.length() > 81 ? this.sql.substring(0, 80) + "..." : this.sql)
                         .replace("\r", "").replace("\n", ""));
         }
         try
         {
            if (Str.isEmpty(JDBC_URL)) throw new RuntimeException("IFS property 'ifs.jdbcUrl' not defined");
            if (Str.isEmpty(APP_OWNER)) throw new RuntimeException("IFS property 'ifs.appOwner' not defined");
            // The driver is registered once, on the first check
            synchronized (Counter.class)
            {
               // The class-wide lock makes the driver get created and registered only once, even
               // when several threads check at the same time.
               if (driver == null)
               {
                  driver = (Driver) Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
                  DriverManager.registerDriver(driver);
               }
            }
            try (Connection conn = DriverManager.getConnection(JDBC_URL, APP_OWNER, APP_OWNER_PWD))
            {
               PreparedStatement stmt = conn.prepareStatement("select sql_fulltext, hash_value from v$sql where sql_id = ?");
               stmt.setString(1, this.sqlId);
               ResultSet rs = stmt.executeQuery();
               if (rs.next())
               {
                  String sqlDb = rs.getString(1);
                  String hashDb = rs.getString(2);
                  // The executed text must begin with the stored full text, and the computed hash
                  // must equal the stored hash_value.
                  boolean sqlOk = this.sql.startsWith(sqlDb);
                  boolean hashOk = this.oraHash.equals(hashDb);
                  if (clslog.debug) 
                  {
                     clslog.debug("Found Sql Id [&1] &2&3&4", 
                                  this.sqlId, sqlOk && hashOk ? "" : "but ", 
                                  sqlOk ? "" : "SQL text differ ",
                                  hashOk ? "" : "Hash code differ");
                     if (!sqlOk) clslog.debug("Executed SQL:\n&1\nSQL in V$SQL:\n&2\n", this.sql, sqlDb);
                     if (!hashOk) clslog.debug("HASH Computed [&1]; from V$SQL [&2]", this.oraHash, hashDb);
                  }
                  // Any matching row makes the check return true. Text or hash differences show up
                  // only in the debug output.
                  return true;
               }
               else
               {
                  if (clslog.debug) clslog.debug("Sql Id [&1] not found for statement:\n&2", this.sqlId, this.sql);
                  return false;
               }
            }
         }
         catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException | RuntimeException e)
         {
            clslog.warning(e, "Exception in TimingsLogger when checking Sql ID [&1]", this.sqlId);
            // Every failure is rethrown as a bare RuntimeException, which finish turns into the
            // "verification failed" status.
            throw new RuntimeException();
         }
         finally
         {
            // This runs on every exit path, including the rethrow.
            if (clslog.debug) clslog.debug("Sql Id [&1] checked", this.sqlId);
         }
      }      
   }   
}
