/*
 * Wraps a Date, parsed from or printed as text in the fixed pattern yyyy-MM-dd-HH.mm.ss with the
 * US locale and the default time zone; the other constructors take the current time, a Date or
 * epoch milliseconds.
 */
package ifs.fnd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Time
{
    private SimpleDateFormat frm = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US);
    private Date date;

    public Time() {
        date = new Date();
    }

    public Time(String time) throws ParseException {
        date = frm.parse(time);
    }

    public String toString() {
        return frm.format(date);
    }

    public Time(Date date) {
        this.date = date;
    }

    public Time(long value) {
        date = new Date(value);
    }

    public Date toDate() {
        return date;
    }
}
