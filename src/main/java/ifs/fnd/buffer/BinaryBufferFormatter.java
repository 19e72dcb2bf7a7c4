package ifs.fnd.buffer;

import java.io.IOException;

public class BinaryBufferFormatter
{
   public static final char BINARY_INDICATOR = '!';
   
   public void parse( byte[] data, Buffer buffer ) throws BufferFormatException, IOException
   {
      ByteArrayTokenReader reader = new ByteArrayTokenReader( data );
      reader.matchDelimiter( '\u001b' );
      parse( reader, buffer );
      // Should have been consumed all
      int rest = reader.getUnconsumedByteCount();
      if( rest > 0 )
      {
         throw new BufferFormatException( "Unconsumed " + rest + " bytes in serialized buffer" );
      }
   }

   protected void parse( ByteArrayTokenReader reader, Buffer into ) throws BufferFormatException, IOException
   {
      Item item = null;
      char ch = reader.getDelimiter();

      if( ch == '\u0019' )
      {
         into.setHeader( reader.getToken() );
         ch = reader.getDelimiter();
      }
      // Main loop to handle single buffer
      while( ch != '\u001a' )
      {
         // The type of this item alone decides whether its value is raw binary
         String type = null;
         if( ch == '\u0018' )
         {
            item = into.newItem();
            item.setName( reader.getToken() );
            ch = reader.getDelimiter();
         }
         else
         {
            item = into.newItem();
         }

         if( ch == '\u0017' )
         {
            item.setType( type = reader.getToken() );
            ch = reader.getDelimiter();
         }
         if( ch == '\u0016' )
         {
            item.setStatus( reader.getToken() );
            ch = reader.getDelimiter();
         }
         if( ch == '\u000e' )
         {
            item.setIdentity( reader.getToken() );
            ch = reader.getDelimiter();
         }

         if( ch == '\u0010' )
         {
            ch = reader.getDelimiter();
         }
         switch( ch )
         {
            case '\u0015':
            {
               // Check for length prefixed types
               if( BufferUtil.LENGTH_PREFIXED_TEXT.equals( item.getType() ) ||
                   BufferUtil.LENGTH_PREFIXED_ALPHA.equals( item.getType() ) )
               {
                  String token = reader.getPrefixedToken();
                  item.setValue( token );
               }
               // Raw binary data
               else if( type != null && type.length() > 0 &&
                        type.charAt( 0 ) == 'R' )
               {
                  item.setValue( reader.getBinaryToken() );
               }
               else
               {
                  item.setValue( reader.getToken() );
               }
               into.addItem( item );
               break;
            }
            case '\u001b':
            {
               Buffer sub = into.newInstance();
               item.setValue( sub );
               into.addItem( item );
               parse( reader, sub );
               break;
            }
            case '\u000f':
            {
               item.setUnchangedValueFlag( true );
               into.addItem( item );
               break;
            }
            case '\u0013':
            {
               into.addItem( item );
               break;
            }
            case '\u0014':
            {
               item.setValue( null );
               into.addItem( item );
               break;
            }
            default:
            {
               throw new BufferFormatException( "Expecting '*', '=' or '(' but found character code " + (int)ch );
            }
         }
         ch = reader.getDelimiter();

      }
      into.freeze();
   }
}
