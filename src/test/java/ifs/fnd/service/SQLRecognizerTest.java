/*
 * Tests SQLRecognizer, which rewrites SQL and PL/SQL text. It adds the given prefix before table
 * and package-call names, replaces :name bind variables with "?", and records tables, procedures,
 * variable names and their positions. Procedure spans are measured in the rewritten text.
 * Forbidden statements throw an FndException.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SQLRecognizerTest {

   @Test
   void selectGetsPrefixesBindVariablesAndKeepsHints() throws Exception {
      SQLRecognizer r = new SQLRecognizer(
         "SELECT /*+ FIRST_ROWS */ name, Customer_API.Get_Name(id) FROM customer_tab c WHERE id = :id AND 'a:b' = :x", "IFSAPP.");
      String sql = r.getSQLText();
      // The prefix goes before the package call and the table, but not before columns, the alias
      // or the hint. ":id" and ":x" become "?", while the colon inside the literal 'a:b' is kept.
      assertEquals("SELECT /*+ FIRST_ROWS */ name, IFSAPP.Customer_API.Get_Name(id) FROM IFSAPP.customer_tab c WHERE id = ? AND 'a:b' = ?", sql);
      // Table names come back upper-cased; procedures come back as written, without the prefix.
      assertArrayEquals(new String[] {"CUSTOMER_TAB"}, r.getTables());
      assertArrayEquals(new String[] {"Customer_API.Get_Name"}, r.getProcedures());
      assertArrayEquals(new String[] {"id", "x"}, r.getVariables());
      // A variable's position is the index of its "?" in the rewritten text.
      assertEquals(sql.indexOf('?'), r.getVariablePosition(0));
      assertEquals(sql.lastIndexOf('?'), r.getVariablePosition(1));
      SQLRecognizer.SQLProcedure proc = r.getSQLProcedure()[0];
      // The span covers the call and its argument list, starting after the added prefix.
      assertEquals("Customer_API.Get_Name(id)", sql.substring(proc.getStart(), proc.getEnd()));

      r = new SQLRecognizer("/*+ A */ SELECT /*+ FIRST_ROWS */ x FROM t WHERE y = :y", "IFSAPP.");
      sql = r.getSQLText();
      // A hint before SELECT is kept and does not shift the recorded variable position.
      assertEquals("/*+ A */ SELECT /*+ FIRST_ROWS */ x FROM IFSAPP.t WHERE y = ?", sql);
      assertEquals(sql.indexOf('?'), r.getVariablePosition(0));
   }

   @Test
   void plsqlBlockWithNestedCalls() throws Exception {
      SQLRecognizer r = new SQLRecognizer(
         "BEGIN /*+ x */ Customer_API.New__(:a, Order_API.Get_Id(:b)); Fnd_Session_API.Reset; END;", "IFSAPP.");
      String sql = r.getSQLText();
      // Procedures are listed in the order they appear, nested calls included.
      assertArrayEquals(new String[] {"Customer_API.New__", "Order_API.Get_Id", "Fnd_Session_API.Reset"}, r.getProcedures());
      SQLRecognizer.SQLProcedure[] procs = r.getSQLProcedure();
      // Only top-level calls are listed here; the nested call is found through the outer call's
      // procedural parameters.
      assertEquals(2, procs.length);
      // The outer span holds the rewritten arguments, including the prefix added to the nested
      // call.
      assertEquals("Customer_API.New__(?, IFSAPP.Order_API.Get_Id(?))", sql.substring(procs[0].getStart(), procs[0].getEnd()));
      SQLRecognizer.SQLProcedure inner = procs[0].getProceduralParams()[0];
      assertEquals("Order_API.Get_Id(?)", sql.substring(inner.getStart(), inner.getEnd()));
      // A call without parentheses spans just its name.
      assertEquals("Fnd_Session_API.Reset", sql.substring(procs[1].getStart(), procs[1].getEnd()));
      // The second variable is ":b" inside the nested call, now a "?".
      assertEquals('?', sql.charAt(r.getVariablePosition(1)));
   }

   @Test
   void forbiddenStatementsAreRejected() {
      FndException e = assertThrows(FndException.class,
         () -> new SQLRecognizer("BEGIN EXECUTE IMMEDIATE 'drop table x'; END;", "IFSAPP."));
      // EXECUTE IMMEDIATE is refused with a message starting FNDSQLFORBIDDEN.
      assertTrue(e.getMessage().startsWith("FNDSQLFORBIDDEN"), e.getMessage());
      // ALTER SESSION is refused too, even when no prefix is given.
      assertThrows(FndException.class, () -> new SQLRecognizer("ALTER SESSION SET x = 1", null));
   }
}
