/*
 * Carries an error as a type tag with message, stack text, command name, row number and up to
 * three parameters, and saves to or loads from a Buffer. Errors built from a message are FND_ERR
 * and fill &1 to &3 in getMessage. Errors wrapped from other throwables or parsed from a buffer
 * start as JAVA_ERR, and the inner OraError turns the type into ORA_ERR or IFSPL_ERR when the
 * message holds an Oracle code. The Oracle accessors go through initOraError, which rebuilds the
 * transient OraError when it is missing, since it is not serialized.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Bufferable;
import ifs.fnd.buffer.Buffers;
import ifs.fnd.buffer.ItemNotFoundException;
import ifs.fnd.util.Str;

public class FndException extends Exception implements Bufferable {

   public static final boolean DEBUG = Util.isDebugEnabled(FndException.class.getName());
   private static final String FNDERR = "FND_ERR";
   private static final String IFSPLERR = "IFSPL_ERR";
   private static final String ORAERR = "ORA_ERR";
   private static final String JAVAERR = "JAVA_ERR";




   private String type;
   private String classname;
   private String message;
   private String errstack;
   private String cmdname;
   private String rowno;
   private String p1;
   private String p2;
   private String p3;
   private transient OraError oraerr;
   private Throwable any;
   private String addmsg;


   public FndException() {
   }
   /**
    * Copies the type, message, stack and parameter fields of another FndException, but not its
    * caught exception or additional message; an InterruptFndException is rethrown unchanged
    * instead of being wrapped.
    */
   public FndException(Throwable e ) {
      this();
      if (e instanceof FndException)
      {
         FndException fex = (FndException) e;
         this.type = fex.type;
         this.classname = fex.classname;
         this.message = fex.message;
         this.errstack = fex.errstack;
         this.cmdname = fex.cmdname;
         this.rowno =fex.rowno;
         this.p1 = fex.p1;
         this.p2 = fex.p2;
         this.p3 = fex.p3;
      }
      else if (e instanceof InterruptFndException)
      {
         throw (InterruptFndException)e;
      }
      else
      {
         this.type = JAVAERR;
         this.classname =  "FndException("+e.getClass().getName()+")";
         this.message = e.getMessage();
         this.errstack = Util.getStackTrace(e);
         // Parsing may change type from JAVA_ERR to ORA_ERR or IFSPL_ERR; when it stays JAVA_ERR
         // the parsed object holds nothing and is dropped.
         this.oraerr = new OraError();
         if (JAVAERR.equals(type))
            oraerr = null;
      }
   }


   public FndException(String msg) {
      this(msg, null, null, null);
   }

   public FndException(String msg, String p1) {
      this(msg, p1, null, null);
   }

   public FndException(String msg, String p1, String p2) {
      this(msg, p1, p2, null);
   }

   public FndException(String msg, String p1, String p2, String p3) {
     this();
     this.type = FNDERR;
     this.classname = getClass().getName();
     this.message = msg;
     // A new Throwable captures the stack at the point of construction.
     this.errstack = Util.getStackTrace(new Throwable());
     this.p1 = p1;
     this.p2 = p2;
     this.p3 = p3;
   }

   public FndException addCaughtException(Throwable any) {
      this.any=any;
      return this;
   }

   public Throwable getCaughtException() {
      return any;
   }

   public String getMessage() {
      if (isFndError()) {
         // Each &n becomes the text of its parameter, so a null parameter shows as "null"; message
         // "Row &1 locked" with p1 "7" gives "Row 7 locked".
         String res = Str.replace(message, "&1", "" + p1);
         res        = Str.replace(res,     "&2", "" + p2);
         return Str.replace(res,           "&3", "" + p3);
      }
      // Oracle and PL errors return the parsed message text, Java errors the raw message.
      return initOraError() ? oraerr.getMessage() : message; 
   }

   public String getMsg()     {  return message;  }

   public String getErrorStack() { return errstack; }

   public String getOriginalClassName() { return classname; }

   public void setAdditionalMessage(String msg) { addmsg=msg; }

   public String getAdditionalMessage() { return addmsg; }

   public void setCommandName(String cmdname) { this.cmdname = cmdname; } 

   public void setRowNo(String rowno) { this.rowno = rowno; } 

   public String getCommandName() { return cmdname; } 

   public String getRowNo() { return rowno; } 

   public String getParam1() { return p1; }

   public String getParam2() { return p2; }

   public String getParam3() { return p3; }

   private boolean initOraError() {
      // Returns false for FND and Java errors; otherwise builds the OraError if absent, for
      // example after load or deserialization, which set the type but not this object.
      if (!isOracleError() && !isIfsPlError())
         return false;
      if (oraerr == null)
         oraerr = new OraError();
      return true;
   }

   public String getExceptionSource() { return initOraError() ? oraerr.getExceptionSource() : null; }

   public String getOraErrorCode() { return initOraError() ? oraerr.getOraErrorCode() : null; }

   public String getOraErrorMessage() { return initOraError() ? oraerr.getMessage() : null; }

   public String getLuName() { return initOraError() ? oraerr.getLuName() : null; }

   public String getIfsErrorCode() { return initOraError() ? oraerr.getIfsErrorCode() : null; }


   public boolean isOracleError() {
      return ORAERR.equals(type);
   }

   public boolean isIfsPlError() {
      return IFSPLERR.equals(type);
   }

   public boolean isFndError() {
      return FNDERR.equals(type);
   }

   public boolean isJavaError() {
      return JAVAERR.equals(type);
   }

   /**
    * Writes fields under fixed item names that load reads back; the caught exception, additional
    * message and parsed Oracle parts are not saved, and CLASS is written but not read by load.
    */
   public void save(Buffer into) {
     Buffers.save(into, "CLASS",getClass().getName());
     Buffers.save(into, "TYPE",type);
     Buffers.save(into, "ORG_CLASS_NAME",classname);
     Buffers.save(into, "MESSAGE",message);
     Buffers.save(into, "ERROR_STACK",errstack);
     Buffers.save(into, "CMDNAME",cmdname);
     Buffers.save(into, "ROWNO",rowno);
     Buffers.save(into, "PARAM1",p1);
     Buffers.save(into, "PARAM2",p2);
     Buffers.save(into, "PARAM3",p3);
   }

   public void load(Buffer from) throws Exception {
     type      = Buffers.loadString(from, "TYPE");
     classname = Buffers.loadString(from, "ORG_CLASS_NAME");
     message   = Buffers.loadString(from, "MESSAGE");
     errstack  = Buffers.loadString(from, "ERROR_STACK");
     cmdname   = Buffers.loadString(from, "CMDNAME");
     rowno     = Buffers.loadString(from, "ROWNO");
     p1        = Buffers.loadString(from, "PARAM1");
     p2        = Buffers.loadString(from, "PARAM2");
     p3        = Buffers.loadString(from, "PARAM3");
   }

   public void loadNParse(Buffer from) throws FndException {
      loadAndParse(from);
   } 

   public void loadAndParse(Buffer from) throws FndException {
     try {
       // The type is set to JAVA_ERR before parsing so the OraError step below can classify the
       // message.
       type      = JAVAERR;
       classname = getClass().getName();
       message   = from.getBuffer("ERROR").getString("MESSAGE","");
       errstack  = Util.getStackTrace(this);
       try {
          // Reads the row number from the second item and the command name from the first item of
          // FND_CONTEXT/USER_INFO; a missing item ends this block silently, so rowno may be set
          // while cmdname is not.
          rowno = from.getBuffer("FND_CONTEXT").getBuffer("USER_INFO").getItem(1).getString();
          cmdname = from.getBuffer("FND_CONTEXT").getBuffer("USER_INFO").getItem(0).getString();
       } catch(ItemNotFoundException x) {}
     } catch(ItemNotFoundException x) {
        // Only a missing ERROR buffer or its MESSAGE lookup reaches here, reported as a new
        // FND_ERR exception.
        throw new FndException("FNDFNDEXPARSE: Item ERROR not found in buffer");
     }
     oraerr = new OraError();
     if (JAVAERR.equals(type))
      oraerr = null;
   }


   /**
    * Splits an Oracle error message into source text, ORA code, LU name, error code and message
    * text, and sets the outer type while doing so. It reads the outer message once at
    * construction, so its fields reflect that message at that time.
    */
   private final class OraError { 

      private String excsource;
      private String oraerrcode;
      private String message;
      private String luname;
      private String luerrcode;


      private OraError() {
         parse();
      }


      /**
       * For "Error: ORA-20110: Customer.NOT_FOUND: Missing row" this gives source "Error: ", code
       * "ORA-20110", LU "Customer", error code "NOT_FOUND", message "Missing row" and type
       * IFSPL_ERR; for "ORA-01403: no data" it gives message "[ORA-01403]: no data" and type
       * ORA_ERR.
       */
      private void parse() {
         // Typical messages:
         // ORA-06520: PL/SQL: Error calling ...
         // ORA-20xxx: Lu_Name.ERROR_CODE: message text
         String rest = FndException.this.message;
         int pos = rest == null ? -1 : rest.indexOf("ORA-");
         if (pos>=0) {
            type = ORAERR;
            excsource = rest.substring (0,pos);
            rest = rest.substring(pos);

            pos = rest.indexOf(':');
            if (pos<0) {
               message = "Cannot obtain the Oracle Error Code";
            }
            else {
               oraerrcode = rest.substring(0,pos);
               // Skips the colon and the space after it; Math.min keeps the index in range when
               // the colon ends the text.
               rest = rest.substring(Math.min(pos+2, rest.length()));
               if (oraerrcode.startsWith("ORA-20")) {
                  type = IFSPLERR;
                  // Stays "*" when no '.' follows the ORA-20 code.
                  luname = "*"; //any lu
                  pos = rest.indexOf('.');
                  if (pos<0) {
                     message = "Cannot obtain LU name";
                  }
                  else {
                     luname = rest.substring (0,pos);
                     rest = rest.substring(pos+1);
                     pos = rest.indexOf(':');
                     if (pos<0) {
                        message = "Cannot obtain Foundation Error Code";
                     }
                     else {
                        luerrcode = rest.substring(0,pos);
                        rest = rest.substring(Math.min(pos+2, rest.length()));
                        // An empty remainder after the error code is reported instead of a blank
                        // message.
                        if  (Str.isEmpty(rest)) {
                           message = "Cannot obtain Foundation Error Message";
                        }
                        else
                           message=rest;
                     }
                  }
               }
               else message = "[" + oraerrcode + "]: " + rest;
            }
         }
      }

      private String getExceptionSource() { return excsource; }

      private String getOraErrorCode() { return oraerrcode; }

      private String getMessage() { return message; }

      private String getLuName() { return luname; }

      private String getIfsErrorCode() { return luerrcode; }

   }

}
