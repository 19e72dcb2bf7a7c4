package ifs.fnd.buffer;

import ifs.fnd.service.FndException;

/**
 * Formatter of string data
 */

public final class StringFormatter extends DataFormatter
{

   /**
    * Constructs a StringFormatter of a specified type. The mask is ignored.
    *
    * @param typeId
    *           a known numeric type identifier
    * @param mask
    *           ignored
    * @exception FndException
    *               if the type id is invalid
    */

   public StringFormatter( int typeId, String mask ) throws FndException
   {
      init( typeId );
   }

   /**
    * Constructs a StringFormatter for the text type. The parameters are ignored.
    *
    * @param params
    *           ignored
    */

   public StringFormatter( Buffer params ) throws FndException
   {
      init( STRING );
   }

   /**
    * Constructs a StringFormatter for an implicit type.
    */

   public StringFormatter() throws FndException
   {
      init( STRING );
   }

   /**
    * Only the STRING type id is accepted; any other id throws.
    */
   private void init( int typeId ) throws FndException
   {
      switch ( typeId )
      {
         case STRING:
            break;
         default:
            throw new FndException( "FNDSTRTYP: Invalid Type Id '&1' for StringFormatter.",
                  DataFormatter.getTypeName( typeId ) );
      }
   }

   public int getTypeId()
   {
      return STRING;
   }

   /**
    * Returns the specified string unchanged.
    *
    * @param value
    *           a String, or null
    * @return the same string, or null
    */

   public String format( Object value )
   {
      // A non-String value throws ClassCastException.
      return value == null ? null : (String) value;
   }

   /**
    * Returns the specified string unchanged.
    *
    * @param text
    *           the string to use when constructing the object
    * @return the same string
    */

   public Object parse( String text ) throws FndException
   {
      return text;
   }

   /**
    * Constructor used by clone() that skips the type check.
    */

   private StringFormatter( boolean dummy )
   {
   }

   public Object clone()
   {
      return new StringFormatter( true );
   }

}
