/*
 * Checks that ServerFormatter formats and parses values per type id, using the UTC time zone and
 * the given datetime mask.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ifs.fnd.service.FndException;
import java.util.Date;
import org.junit.jupiter.api.Test;

class ServerFormatterTest {

   @Test
   void formatsAndParsesEachType() throws Exception {
      ServerFormatter fmt = new ServerFormatter("UTC", "yyyy-MM-dd'T'HH:mm:ss");
      // 86,400,000 ms is one day, so the date is midnight of 1970-01-02 UTC.
      Date date = new Date(86400000L);
      assertEquals("1970-01-02T00:00:00", fmt.format(date, DataFormatter.DATETIME));
      assertEquals(date, fmt.parse("1970-01-02T00:00:00", DataFormatter.DATETIME));
      assertEquals("TRUE", fmt.format(Boolean.TRUE, DataFormatter.BOOLEAN));
      assertEquals(Boolean.FALSE, fmt.parse("FALSE", DataFormatter.BOOLEAN));
      // Booleans must be the upper-case words TRUE or FALSE.
      assertThrows(FndException.class, () -> fmt.parse("true", DataFormatter.BOOLEAN));
      assertEquals("abc", fmt.format("abc", DataFormatter.STRING));
      assertEquals("abc", fmt.parse("abc", DataFormatter.STRING));
      // Here "42" parses to a Long, "4.5" to a Double, and empty text to null.
      assertEquals(42L, fmt.parse("42", DataFormatter.NUMBER));
      assertEquals(4.5, fmt.parse("4.5", DataFormatter.NUMBER));
      assertNull(fmt.parse("", DataFormatter.NUMBER));
      assertNull(fmt.format(null, 99));
      FndException e = assertThrows(FndException.class, () -> fmt.format(1, DataFormatter.MONEY));
      // Only the part after the first colon and the space that follows it is compared, so any
      // prefix before it goes unchecked.
      assertEquals("ServerFormatter cannot format object of type 'Money'", e.getMessage().substring(e.getMessage().indexOf(':') + 2));
   }
}
