/*
 * Checks that characters 0x80 to 0xFE become '=' and two hex digits, while 0xFF and the euro sign
 * pass through.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuotedPrintableTest {

   @Test
   void encodesHighLatinCharacters() {
      assertEquals("a=80b=C5=FE\u00ff\u20ac", QuotedPrintable.encode("a\u0080b\u00c5\u00fe\u00ff\u20ac"));
   }
}
