package ifs.fnd.buffer;

import ifs.fnd.service.FndException;
import ifs.fnd.service.TraceEvent;
import ifs.fnd.service.TraceEventType;
import ifs.fnd.util.Str;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter extends DataFormatter
{
   public static final boolean DEBUG = false;
   
   private final static TraceEventType formatEventType = new TraceEventType( "DateFormatter.format" );
   private final static TraceEventType parseEventType = new TraceEventType( "DateFormatter.parse" );

   private DateFormat dateFormatter;
   private String mask;
   int typeId;
   private Locale locale;
   private String timeZone;
   /**
    * Constructor.
    * <pre>
    * The following parameter values are recognized:
    *
    *   MASK        Date format mask.
    *   TYPE        Type of this date (DATETIME/TIME/DATE).
    *   TIME_ZONE   Time zone value.
    * </pre>
    * @param params Parameter values.
    */
   public DateFormatter( Buffer params ) throws FndException
   {
      String zone = params.getString( "TIME_ZONE", null );
      String fmtmask = params.getString( "MASK", null );
      // TYPE is looked up by display name in any case, so the default "DATETIME" resolves.
      String type = params.getString( "TYPE", "DATETIME" );
      typeId = DataFormatter.getTypeId( type );
      init( typeId, fmtmask, zone );
   }
   
   /**
    * Constructor with an explicit time zone.
    * <pre>
    * The following parameter values are recognized:
    *
    *   MASK        Date format mask.
    *   TYPE        Type of this date (DATETIME/TIME/DATE).
    * </pre>
    * @param timeZone Time zone of operation.
    * @param params Parameter values.
    */
   public DateFormatter( String timeZone, Buffer params ) throws FndException
   {
      String fmtmask = params.getString( "MASK", null );
      String type = params.getString( "TYPE", "DATETIME" );
      typeId = DataFormatter.getTypeId( type );
      init( typeId, fmtmask, timeZone );
   }

   /**
    * Constructor.
    * @param typeId Type of the date; TIME, DATE, or DATETIME.
    * @param mask Format mask string.
    * @param timezone Time zone.
    */
   public DateFormatter( int typeId, String mask, String timezone ) throws FndException
   {
      init( typeId, mask, timezone );
   }
   
   /**
    * Constructor for special locale formatter usage.
    * @param typeId Type of this date (DATETIME/TIME/DATE).
    * @param mask Date format mask.
    * @param tz Time zone of operation.
    * @param locale Locale to be used.
    */
   public DateFormatter( int typeId, String mask, String tz, Locale locale ) throws FndException
   {
      // locale must be set before init, because init reads it to choose the SimpleDateFormat
      // constructor.
      this.locale = locale;
      init( typeId, mask, tz );
   }
   
   /**
    * Initializes this object.
    */
   private void init( int typeId, String mask, String timeZone ) throws FndException
   {
      this.mask = mask;
      this.timeZone = timeZone;
      switch( typeId )
      {
         case DATETIME:
         case DATE:
         case TIME:
            this.typeId = typeId;
            // A locale is used only together with a non-empty mask; without a mask the default
            // pattern and locale are used.
            if (!Str.isEmpty( mask ) && (this.locale != null))
               this.dateFormatter = new SimpleDateFormat( mask, this.locale );
            else this.dateFormatter = Str.isEmpty( mask ) ? new SimpleDateFormat() : new SimpleDateFormat( mask );
            TimeZone tz;
            if (Str.isEmpty( timeZone ))
               tz = TimeZone.getDefault();
            else
            {
               tz = TimeZone.getTimeZone( timeZone );
               // TimeZone.getTimeZone returns GMT for unknown IDs rather than null, so a name that
               // gives GMT without naming it is not recognised.
               if ("GMT".equals( tz.getID() ) && !"GMT".equalsIgnoreCase( timeZone ))
                  throw new FndException( "FNDTIMZON: Invalid value '&1' for TIME_ZONE.", timeZone );
            }
            this.dateFormatter.setTimeZone( tz );
            // Non-lenient parsing rejects out-of-range fields, so "2020-02-30" fails instead of
            // rolling over into March.
            this.dateFormatter.setLenient( false );
            break;
         default:
            // The error message names the type; getTypeName knows only IDs 0..TIME, so other IDs
            // are given as numbers.
            throw new FndException( "FNDDATTYP: Invalid Type Id '&1' for DateFormatter.",
                  typeId >= 0 && typeId <= TIME ? DataFormatter.getTypeName( typeId ) : String.valueOf( typeId ) );
      }  
   }

   /**
    * Get the date type of this date.
    *
    * @return Date type (DATETIME/TIME/DATE).
    */
   public int getTypeId()
   {
      return typeId;
   }

   /**
    * Get the date format mask used by this date formatter.
    *
    * @return Date format mask.
    */
   public String getFormatMask()
   {
      return mask;
   }

   /**
    * Format the specified date.
    *
    * @param value Date to format.
    * @return Date as a string, or <code>null</code> if the date<br>
    *         is <code>null</code>.
    */
   public String format( Object value )
   {
      TraceEvent formatEvent = formatEventType.begin();
      try
      {
         return (value == null) ? null
            : dateFormatter.format( value );
      }
      finally
      {
         formatEvent.end();
      }
   }

   /**
    * Parse the specified string and extract a date.
    *
    * @param text Formatted date.
    * @return Date extracted from the string, or <code>null</code> if<br>
    *         the string is empty.
    * @exception FndException when the data is invalid.
    */
   public Object parse( String text ) throws FndException
   {
      if (Str.isEmpty( text ))
         return null;
      TraceEvent parseEvent = parseEventType.begin();
      try
      {
         ParsePosition pos = new ParsePosition( 0 );
         Object ret = dateFormatter.parse( text, pos );
         // DateFormat.parse with a ParsePosition stops at the first unparsable character. This
         // check makes trailing text an error instead of being silently ignored.
         if (pos.getIndex() < text.length())
            throw new ParseException( "Unconsumed data in '" + text + "'", pos.getIndex() );
         return ret;
      }
      catch (ParseException x)
      {
         throw new FndException( "FNDPARSEDAT: Invalid value for date '&1'. It should match the mask: '&2'.", text, mask ).addCaughtException( x );
      }
      finally
      {
         parseEvent.end();
      }
   }
   
   /** 
    * Creates instance of DateFormatter.
    */
   private DateFormatter()
   {
   }
   
   /**
    * Clones instance of this object.
    */
   public Object clone()
   {
      // A new SimpleDateFormat is built rather than shared, because SimpleDateFormat is not
      // thread-safe; each clone can be used on its own thread.
      DateFormatter f = new DateFormatter();
      f.mask = mask;
      f.typeId = typeId;
      f.locale = this.locale;
      f.timeZone = this.timeZone;
      if (!Str.isEmpty( f.mask ) && (f.locale != null))
         f.dateFormatter = new SimpleDateFormat( f.mask, f.locale );
      else f.dateFormatter = Str.isEmpty( f.mask ) ? new SimpleDateFormat() : new SimpleDateFormat( f.mask );
      TimeZone tz;
      if (Str.isEmpty( f.timeZone ))
         tz = TimeZone.getDefault();
      else
         tz = TimeZone.getTimeZone( f.timeZone );
      f.dateFormatter.setTimeZone( tz );
      f.dateFormatter.setLenient( false );
      return f;
   }
}
