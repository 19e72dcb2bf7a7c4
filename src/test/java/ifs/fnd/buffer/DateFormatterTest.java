/*
 * Checks how DateFormatter takes its type from a parameter buffer, and how it parses and formats
 * dates in a fixed time zone.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ifs.fnd.service.FndException;
import java.util.Date;
import org.junit.jupiter.api.Test;

class DateFormatterTest {

   @Test
   void typeFromParametersInAnyCase() throws Exception {
      Buffer params = new StandardBuffer();
      params.addItem("MASK", "yyyy-MM-dd HH:mm");
      params.addItem("TIME_ZONE", "UTC");
      DateFormatter fmt = new DateFormatter(params);
      // With no TYPE item the type comes out as DATETIME.
      assertEquals(DataFormatter.DATETIME, fmt.getTypeId());

      Date date = (Date) fmt.parse("2024-02-29 13:45");
      // 2024-02-29 13:45 UTC is 1,709,214,300 seconds after the epoch, given here in milliseconds.
      assertEquals(1709214300000L, date.getTime());
      assertEquals("2024-02-29 13:45", fmt.format(date));
      assertNull(fmt.parse(""));

      Buffer dateOnly = new StandardBuffer();
      dateOnly.addItem("TYPE", "date");
      dateOnly.addItem("MASK", "dd.MM.yyyy");
      DateFormatter day = new DateFormatter("UTC", dateOnly);
      assertEquals(DataFormatter.DATE, day.getTypeId());
      // February 30 is rejected rather than rolled over, and so is text trailing after the date.
      assertThrows(FndException.class, () -> day.parse("30.02.2024"));
      assertThrows(FndException.class, () -> day.parse("01.02.2024x"));

      Buffer bad = new StandardBuffer();
      bad.addItem("TYPE", "Money");
      // An unknown TYPE name, an unknown type id and an unknown time zone each fail at
      // construction.
      assertThrows(FndException.class, () -> new DateFormatter(bad));
      assertThrows(FndException.class, () -> new DateFormatter(99, null, null));
      assertThrows(FndException.class, () -> new DateFormatter("Nowhere/Zone", dateOnly));
   }
}
