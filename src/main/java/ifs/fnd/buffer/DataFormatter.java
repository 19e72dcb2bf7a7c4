package ifs.fnd.buffer;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.FndException;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for format handlers.
 * @see ifs.fnd.buffer.DateFormatter
 * @see ifs.fnd.buffer.DateFormatterFactory
 * @see ifs.fnd.buffer.NumberFormatter
 * @see ifs.fnd.buffer.NumberFormatterFactory
 * @see ifs.fnd.buffer.StringFormatter
 * @see ifs.fnd.buffer.StringFormatterFactory
 */
public abstract class DataFormatter implements Cloneable
{
   public static final boolean DEBUG = false;   

   public final static int STRING = 1;
   public final static int NUMBER = 2;
   public final static int INTEGER = 3;
   public final static int MONEY = 4;
   public final static int BOOLEAN = 5;
   public final static int DATETIME = 6;
   public final static int DATE = 7;
   public final static int TIME = 8;
   public abstract int getTypeId();

   /**
    * Format an object to its string representation.
    */
   public abstract String format( Object obj );

   /**
    * Parse object type from a string representation.
    */
   public abstract Object parse( String str ) throws FndException;

   /**
    * Resolve the display name of a data type.
    * @param typeId Type ID.
    * @return Type name.
    */
   public static String getTypeName( int typeId )
   {
      String s;
      // The tables are built lazily under lock. nametable has TIME+1 slots indexed by type ID, so
      // an ID outside 0..8 throws ArrayIndexOutOfBoundsException, and 0 gives null.
      synchronized (lock)
      {
         if (typetable == null)
            DataFormatter.initTypeTable();
         s = nametable[typeId];
      }
      return s;
   }

   /**
    * Resolve the base type, used by data fields, for a specified data type.
    * @param typeId Specified data type ID.
    * @return Letter ('S', 'N', 'B', 'D') representing the base type.
    */
   public static char getBaseTypeMarker( int typeId ) throws FndException
   {
      // Integer, Number and Money all share the numeric base 'N'; Date, Time and Datetime share
      // 'D'.
      switch (typeId)
      {
         case INTEGER:
         case NUMBER:
         case MONEY:
            return 'N';
         case STRING:
            return 'S';
         case BOOLEAN:
            return 'B';
         case DATETIME:
         case DATE:
         case TIME:
            return 'D';
      }
      throw new FndException( "FNDTYPEID: Invalid value '&1' for data type ID.", String.valueOf( typeId ) );
   }

   /**
    * Resolve the base type ID for a specified data type ID.
    */
   public static int getBaseTypeId( int typeId ) throws FndException
   {
      switch (typeId)
      {
         case INTEGER:
         case NUMBER:
         case MONEY:
            return NUMBER;
         case STRING:
            return STRING;
         case BOOLEAN:
            return BOOLEAN;
         case DATETIME:
         case DATE:
         case TIME:
            return DATETIME;
      }
      throw new FndException( "FNDTYPEID: Invalid value '&1' for data type ID.", String.valueOf( typeId ) );
   }

   /**
    * Resolve the data type ID for a base data type marker character.
    */
   public static int getTypeId( char typeMarker ) throws FndException
   {
      // Only base markers map back, so 'N' gives NUMBER, never INTEGER or MONEY.
      switch (typeMarker)
      {
         case 'N':
            return NUMBER;
         case 'S':
            return STRING;
         case 'B':
            return BOOLEAN;
         case 'D':
            return DATETIME;
      }
      throw new FndException( "FNDTYPEMARK: Invalid value '&1' for data type marker.",
            String.valueOf( typeMarker ) );
   }

   private final static Object lock = new Object();

   private static Map<String,Integer> typetable;

   private static String[] nametable;

   /**
    * Resolve the data type ID for a data type name.
    */
   public static int getTypeId( String type ) throws FndException
   {
      synchronized (lock)
      {
         if (typetable == null)
            DataFormatter.initTypeTable();
         // Names are case-insensitive: "Datetime" and "DATETIME" both match.
         Integer id = type == null ? null : typetable.get( type.toUpperCase() );
         if (id == null)
            throw new FndException( "FNDTYPENAME: Invalid data type name '&1'", type );
         return id;
      }
   }

   private static void initTypeTable()
   {
      nametable = new String[TIME + 1];
      typetable = new HashMap<String,Integer>();
      DataFormatter.addType( "String", STRING );
      DataFormatter.addType( "Integer", INTEGER );
      DataFormatter.addType( "Number", NUMBER );
      DataFormatter.addType( "Money", MONEY );
      DataFormatter.addType( "Boolean", BOOLEAN );
      DataFormatter.addType( "Date", DATE );
      DataFormatter.addType( "Time", TIME );
      DataFormatter.addType( "Datetime", DATETIME );
   }

   private static void addType( String desc, int id )
   {
      nametable[id] = desc;
      typetable.put( desc.toUpperCase(), id );
   }

   private Logger log = LogMgr.getFrameworkLogger();

   protected void debug( String text )
   {
      log.debug( "\tDF:&1\n", text );
   }

   public abstract Object clone();
}
