/*
 * Turns a serialized buffer held in a byte array into a Buffer, reading marker characters and
 * tokens through a ByteArrayTokenReader. The public parse consumes the opening begin marker, hands
 * off to the recursive protected parse, and then rejects any leftover bytes. The protected parse
 * reads an optional header, then items until the end marker. Each item may carry a name, type,
 * status and identity, in that order, followed by one value form. A nested begin marker starts a
 * sub-buffer parsed by the same method, and every buffer is frozen once its end marker is read.
 */
package ifs.fnd.buffer;

import java.io.IOException;

public class BinaryBufferFormatter
{
   public static final char BINARY_INDICATOR = '!';
   
   public void parse( byte[] data, Buffer buffer ) throws BufferFormatException, IOException
   {
      ByteArrayTokenReader reader = new ByteArrayTokenReader( data );
      // The recursive parse expects the opening marker to be consumed already, so this match must
      // come first.
      reader.matchDelimiter( StandardBufferFormatter.BEGIN_BUFFER_MARKER );
      parse( reader, buffer );
      // Should have been consumed all
      int rest = reader.getUnconsumedByteCount();
      // Bytes after the top-level end marker mean the data held more than one buffer or was
      // corrupt.
      if( rest > 0 )
      {
         throw new BufferFormatException( "Unconsumed " + rest + " bytes in serialized buffer" );
      }
   }

   protected void parse( ByteArrayTokenReader reader, Buffer into ) throws BufferFormatException, IOException
   {
      Item item = null;
      char ch = reader.getDelimiter();

      // A header is only accepted before the first item.
      if( ch == StandardBufferFormatter.HEAD_MARKER )
      {
         into.setHeader( reader.getToken() );
         ch = reader.getDelimiter();
      }
      // Main loop to handle single buffer
      while( ch != StandardBufferFormatter.END_BUFFER_MARKER )
      {
         // The type of this item alone decides whether its value is raw binary
         String type = null;
         if( ch == StandardBufferFormatter.NAME_MARKER )
         {
            item = into.newItem();
            item.setName( reader.getToken() );
            ch = reader.getDelimiter();
         }
         else
         {
            item = into.newItem();
         }

         // These optional parts are checked only in this order; a marker out of order falls
         // through to the switch and throws.
         if( ch == StandardBufferFormatter.TYPE_MARKER )
         {
            item.setType( type = reader.getToken() );
            ch = reader.getDelimiter();
         }
         if( ch == StandardBufferFormatter.STATUS_MARKER )
         {
            item.setStatus( reader.getToken() );
            ch = reader.getDelimiter();
         }
         if( ch == StandardBufferFormatter.IDENTITY_MARKER )
         {
            item.setIdentity( reader.getToken() );
            ch = reader.getDelimiter();
         }

         // The changed marker is only skipped; the value form follows it.
         if( ch == StandardBufferFormatter.CHANGED_VALUE_MARKER )
         {
            ch = reader.getDelimiter();
         }
         switch( ch )
         {
            case StandardBufferFormatter.VALUE_MARKER:
            {
               // Check for length prefixed types
               if( BufferUtil.LENGTH_PREFIXED_TEXT.equals( item.getType() ) ||
                   BufferUtil.LENGTH_PREFIXED_ALPHA.equals( item.getType() ) )
               {
                  // LPT and LPA values carry a length prefix rather than a delimiter.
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
            case StandardBufferFormatter.BEGIN_BUFFER_MARKER:
            {
               Buffer sub = into.newInstance();
               // The item joins the parent before the sub-buffer is filled, so the parent keeps
               // the item order of the data.
               item.setValue( sub );
               into.addItem( item );
               parse( reader, sub );
               break;
            }
            case StandardBufferFormatter.UNCHANGED_VALUE_MARKER:
            {
               item.setUnchangedValueFlag( true );
               into.addItem( item );
               break;
            }
            case StandardBufferFormatter.NO_VALUE_MARKER:
            {
               // The value is left unset here, unlike the explicit null below.
               into.addItem( item );
               break;
            }
            case StandardBufferFormatter.NULL_VALUE_MARKER:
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
      // Nested buffers are frozen before their parent, because each recursive call ends here
      // first.
      into.freeze();
   }
}
