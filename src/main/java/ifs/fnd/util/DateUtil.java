/*
 * Converts between java.sql.Date and Calendar through epoch milliseconds; toCalendar uses the
 * default time zone and locale.
 */
package ifs.fnd.util;

import java.util.Calendar;

public final class DateUtil
{
   private DateUtil()
   {
   }

   public static Calendar toCalendar(java.sql.Date sqlDate)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(sqlDate);
      return calendar;
   }

   public static java.sql.Date toSqlDate(Calendar calendar)
   {
      return new java.sql.Date(calendar.getTimeInMillis());
   }

}
