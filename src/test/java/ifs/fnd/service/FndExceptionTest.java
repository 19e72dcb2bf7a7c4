/*
 * Tests FndException. It covers message templates with "&n" parameters, save and load through a
 * Buffer, and the copy constructor. It also covers how SQLException texts with ORA- codes are
 * split into code, logical unit name, error code, source and message, and how loadAndParse reads
 * an error from a response buffer.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.StandardBuffer;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class FndExceptionTest {

   @Test
   void templateParametersAndSaveLoad() throws Exception {
      // "&1" and "&2" are replaced by the following arguments in order.
      FndException e = new FndException("FNDX: Item '&1' of &2 is invalid", "NAME", "ORDER");
      assertTrue(e.isFndError());
      assertEquals("FNDX: Item 'NAME' of ORDER is invalid", e.getMessage());
      IllegalStateException cause = new IllegalStateException("x");
      // addCaughtException returns the exception itself, so the call can be chained.
      assertSame(cause, e.addCaughtException(cause).getCaughtException());

      Buffer buf = new StandardBuffer();
      e.save(buf);
      FndException loaded = new FndException();
      loaded.load(buf);
      assertEquals(e.getMessage(), loaded.getMessage());
      // The saved state is enough to rebuild both the message and the error stack.
      assertEquals(e.getErrorStack(), loaded.getErrorStack());

      FndException copy = new FndException(e);
      // The copy keeps the parameters, so the second one is still "ORDER".
      assertEquals("ORDER", copy.getParam2());
   }

   @Test
   void oracleErrorTextIsParsed() {
      // Text before "ORA-" is the source ("Call failed: "). The code is followed by
      // "CustomerOrder.NOTEXIST", which is split at the dot into LU name and error code. The rest
      // after ": " becomes the message.
      FndException ifs = new FndException(new SQLException("Call failed: ORA-20110: CustomerOrder.NOTEXIST: Order 7 does not exist"));
      assertTrue(ifs.isIfsPlError());
      assertEquals("ORA-20110", ifs.getOraErrorCode());
      assertEquals("CustomerOrder", ifs.getLuName());
      assertEquals("NOTEXIST", ifs.getIfsErrorCode());
      assertEquals("Call failed: ", ifs.getExceptionSource());
      assertEquals("Order 7 does not exist", ifs.getMessage());

      FndException ora = new FndException(new SQLException("ORA-00942: table or view does not exist"));
      assertTrue(ora.isOracleError());
      // A plain ORA- error is formatted as "[code]: text".
      assertEquals("[ORA-00942]: table or view does not exist", ora.getOraErrorMessage());
      assertEquals("Cannot obtain Foundation Error Message",
         new FndException(new SQLException("ORA-20110: CustomerOrder.NOTEXIST:")).getMessage());
      // An empty text after the code still gives the bracketed form with a trailing ": ".
      assertEquals("[ORA-01013]: ", new FndException(new SQLException("ORA-01013:")).getOraErrorMessage());

      FndException java = new FndException(new IllegalArgumentException("plain"));
      // An exception that is not an SQLException is a Java error and keeps its own message.
      assertTrue(java.isJavaError());
      assertEquals("plain", java.getMessage());
      assertFalse(java.isOracleError());
   }

   @Test
   void loadAndParseNeedsAnErrorItem() throws Exception {
      Buffer response = new StandardBuffer();
      Buffer error = response.newInstance();
      error.addItem("MESSAGE", "ORA-01403: no data found");
      // loadAndParse looks for a nested buffer under "ERROR" that holds a "MESSAGE" item.
      response.addItem("ERROR", error);
      FndException e = new FndException();
      e.loadAndParse(response);
      assertTrue(e.isOracleError());
      assertEquals("ORA-01403", e.getOraErrorCode());

      // A response without an ERROR item throws an FndException whose message starts with
      // FNDFNDEXPARSE.
      FndException missing = assertThrows(FndException.class, () -> new FndException().loadAndParse(new StandardBuffer()));
      assertTrue(missing.getMessage().startsWith("FNDFNDEXPARSE"), missing.getMessage());
   }
}
