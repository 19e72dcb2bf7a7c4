/*
 * Checks NumberFormatter with an English "#,##0.00" mask: its default type, formatting, parsing,
 * and which TYPE values it accepts.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ifs.fnd.service.FndException;
import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class NumberFormatterTest {

   @Test
   void defaultTypeAndMask() throws Exception {
      Buffer params = new StandardBuffer();
      params.addItem("MASK", "#,##0.00");
      params.addItem("LANGUAGE", "en");
      NumberFormatter fmt = new NumberFormatter(params);
      assertEquals(DataFormatter.NUMBER, fmt.getTypeId());

      assertEquals("1,234.50", fmt.format(1234.5));
      // Parsing rounds to the mask's two decimals, so 1,234.567 becomes 1234.57, while a whole
      // number comes back as a Long.
      assertEquals(new BigDecimal("1234.57"), fmt.parse("1,234.567"));
      assertEquals(12L, fmt.parse("12"));
      // Trailing text makes the parse fail.
      assertThrows(FndException.class, () -> fmt.parse("12abc"));

      Buffer integer = new StandardBuffer();
      integer.addItem("TYPE", "INTEGER");
      assertEquals(DataFormatter.INTEGER, new NumberFormatter(integer).getTypeId());
      Buffer bad = new StandardBuffer();
      bad.addItem("TYPE", "String");
      // A TYPE that is not a number type fails at construction.
      assertThrows(FndException.class, () -> new NumberFormatter(bad));
   }
}
