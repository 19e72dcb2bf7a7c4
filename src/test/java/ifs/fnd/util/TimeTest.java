/*
 * Checks that Time parses and prints the year-month-day-hour.minute.second form and survives a
 * round trip through Date milliseconds. It also checks that another layout is rejected.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

class TimeTest {

   @Test
   void textAndDateConversions() throws Exception {
      Time time = new Time("2000-01-31-13.45.00");
      assertEquals("2000-01-31-13.45.00", time.toString());
      assertEquals(time.toString(), new Time(time.toDate().getTime()).toString());
      assertThrows(ParseException.class, () -> new Time("31/01/2000"));

      // The java.sql.Date still carries hour 13 after conversion to Calendar, and converting back
      // gives the same milliseconds.
      Calendar cal = DateUtil.toCalendar(new java.sql.Date(time.toDate().getTime()));
      assertEquals(13, cal.get(Calendar.HOUR_OF_DAY));
      assertEquals(time.toDate().getTime(), DateUtil.toSqlDate(cal).getTime());
   }
}
