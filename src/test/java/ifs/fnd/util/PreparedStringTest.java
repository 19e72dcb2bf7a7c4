/*
 * Checks named-variable filling. ':name' marks a variable and '::' gives a literal colon. Unset
 * variables become empty unless keepVariables(true) is on, and setting an unknown name changes
 * nothing.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PreparedStringTest {

   @Test
   void twoVariables() {
      PreparedString ps = new PreparedString("WHERE a = :first AND b = :second AND c = '::lit'");
      assertArrayEquals(new String[] {"first", "second"}, ps.getVariableNames());
      ps.setValue("first", "1");
      ps.setValue("unknown", "x");
      assertEquals("WHERE a = 1 AND b =  AND c = ':lit'", ps.toString());

      ps.keepVariables(true);
      assertEquals("WHERE a = 1 AND b = :second AND c = ':lit'", ps.toString());
      ps.setValue("second", "22");
      assertEquals("WHERE a = 1 AND b = 22 AND c = ':lit'", ps.toString());
   }

   @Test
   void adjacentVariablesAndEscapedOperators() {
      // Each colon starts a new name, so ":a:b" gives "12", and the trailing "::" becomes one ':'.
      assertEquals("12 ratio 1:", filled(":a:b ratio 1::"));
      // In "t:::a" the first two colons give ':' and the third starts variable a, so the result is
      // "t:1".
      assertEquals("t:1", filled("t:::a"));
      assertEquals("C=1 AND :x", filled("C=:a AND ::x"));
      assertEquals("(1,2)", filled("(:a,:b)"));
      // A colon at the end with no name after it is dropped.
      assertEquals("ab", filled("ab:"));
      // A variable used twice is filled in at both places.
      assertEquals("1=1 OR 2", filled(":a=:a OR :b"));
   }

   private static String filled(String pattern) {
      PreparedString ps = new PreparedString(pattern);
      ps.setValue("a", "1");
      ps.setValue("b", "2");
      return ps.toString();
   }
}
