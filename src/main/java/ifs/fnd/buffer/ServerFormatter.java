/*
 * Formats and parses values for server-side exchange by dispatching on a type id. Dates, booleans
 * and strings go to three held DataFormatter instances, while numbers are handled inline. Each
 * call runs inside a trace event. clone gives the copy its own clones of the three formatters.
 */
package ifs.fnd.buffer;

import ifs.fnd.service.FndException;
import ifs.fnd.service.TraceEvent;
import ifs.fnd.service.TraceEventType;
import ifs.fnd.util.Str;

import java.util.Locale;

/**
 * Formatting that does not depend on locale: dates use Locale.US with the given mask and zone,
 * numbers use plain toString and valueOf, and the type ids are STRING, NUMBER, BOOLEAN and
 * DATETIME.
 */
public final class ServerFormatter implements Cloneable {

  // Static constants

  private static TraceEventType formatEventType
	  = new TraceEventType("ServerFormatter.format");

  private static TraceEventType parseEventType
	  = new TraceEventType("ServerFormatter.parse");

  // member variables
  private DataFormatter stringFormatter;
  private DataFormatter booleanFormatter;
  private DataFormatter dateFormatter;

  public ServerFormatter(String timeZone, String dateMask)
      throws FndException {
    // Only the date formatter takes settings, which are the mask and zone from the caller and a
    // fixed Locale.US. The boolean and string formatters use their defaults.
    this.dateFormatter = new DateFormatter(DataFormatter.DATETIME,
	dateMask,
	timeZone,
	Locale.US);
    this.booleanFormatter = new BooleanFormatter();
    this.stringFormatter = new StringFormatter();
  }

  /**
   * Format the object
   */
  public String format(Object value, int typeId) throws FndException {

      // A null value returns null before any trace event begins, whatever the type id.
      if (value == null) return null;
      TraceEvent formatEvent = formatEventType.begin();
      try {
        switch (typeId) {

          case DataFormatter.DATETIME:
            return dateFormatter.format(value);

          case DataFormatter.BOOLEAN:
            return booleanFormatter.format(value);

          case DataFormatter.STRING:
            return stringFormatter.format(value);

          case DataFormatter.NUMBER:
            // Numbers print through toString, so a Long 5 gives "5" and a Double 5.0 gives "5.0".
            return value.toString();

          default:
            throw new FndException("FNDFMTOBJ: ServerFormatter cannot format object of type '&1'",
                DataFormatter.getTypeName(typeId));
        }
      } finally {
        formatEvent.end();
      }
  }

  /**
   * Parse a string
   */
  public Object parse(String text, int typeId) throws FndException {
      // There is no null shortcut here, so null or empty text is passed to the held formatters
      // unchanged. Only NUMBER maps empty text to null itself.
      TraceEvent parseEvent = parseEventType.begin();

      try {
        switch (typeId) {

          case DataFormatter.DATETIME:
            return this.dateFormatter.parse(text);

          case DataFormatter.BOOLEAN:
            return this.booleanFormatter.parse(text);

          case DataFormatter.STRING:
            return this.stringFormatter.parse(text);

          case DataFormatter.NUMBER:
            if (!Str.isEmpty(text)) {
              // A '.' in the text picks the type, so "42" gives Long 42 and "4.2" gives Double
              // 4.2. A Long.valueOf or Double.valueOf failure raises NumberFormatException, which
              // is not wrapped in FndException.
              if (text.indexOf('.') < 0) {
                return Long.valueOf(text);
              } else {
                return Double.valueOf(text);
              }
            } else {
              return null;
            }

          default:
            throw new FndException("FNDPARSEOBJ: ServerFormatter cannot parse object of type '&1'",
                DataFormatter.getTypeName(typeId));
        }
      } finally {
        parseEvent.end();
      }
  }
  
  /**
   * Leaves every formatter null, so clone can assign its own copies.
   */
  private ServerFormatter() { } // Use this to prevent custom constructor invocation
  
  public Object clone()
  {
	  ServerFormatter f = new ServerFormatter();

	  f.stringFormatter = (DataFormatter)stringFormatter.clone();
	  f.booleanFormatter = (DataFormatter)booleanFormatter.clone();
	  f.dateFormatter = (DataFormatter)dateFormatter.clone();

	  return f;
  }

}
