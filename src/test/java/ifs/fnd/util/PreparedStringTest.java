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
}
