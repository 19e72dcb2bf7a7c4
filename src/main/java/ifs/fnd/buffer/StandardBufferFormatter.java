/*
 * Converts a Buffer to and from a flat text form in which control characters mark structure. A
 * buffer starts with a begin marker and may have a head marker plus header. Each item then gives
 * its name, type, status and identity, each introduced by its marker and omitted when null,
 * followed by a value marker plus text, a null-value marker, a no-value marker, or a nested
 * buffer, and the buffer finishes with an end marker. Formatting writes through
 * StandardTokenWriter, either to memory or to a UTF-8 writer, and parsing reads delimiters and
 * tokens through StandardTokenReader, recursing for nested buffers. When length prefixing is
 * enabled, values of types "T" and "A" are written with a length prefix under substitute type
 * codes from BufferUtil, and the parser recognises those codes from the type token alone.
 */
package ifs.fnd.buffer;

import ifs.fnd.service.TraceEvent;
import ifs.fnd.service.TraceEventType;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;

public class StandardBufferFormatter implements BufferFormatter
{
   /**
    * Each public format and parse call opens one of these events and ends it after success.
    */
   private static TraceEventType parseEventType  = new TraceEventType( "StandardBufferFormatter.parse" );
   private static TraceEventType formatEventType = new TraceEventType( "StandardBufferFormatter.format" );

   /**
    * These characters make up the delimiter set of StandardTokenReader.isDelimiter; a plain token
    * ends at the first of them, so only length-prefixed values can carry them inside text.
    */
   final static char BEGIN_BUFFER_MARKER = 27;
   final static char END_BUFFER_MARKER   = 26;
   final static char HEAD_MARKER         = 25;
   final static char NAME_MARKER         = 24;
   final static char TYPE_MARKER         = 23;
   final static char STATUS_MARKER       = 22;
   final static char VALUE_MARKER        = 21;
   final static char NULL_VALUE_MARKER   = 20;
   final static char NO_VALUE_MARKER     = 19;
   final static char CHANGED_VALUE_MARKER = 16;
   final static char UNCHANGED_VALUE_MARKER = 15;
   final static char IDENTITY_MARKER     = 14;

   /**
    * Affects formatting only; parse chooses prefixed reading from the type code in the data, not
    * from this flag.
    */
   private boolean lengthPrefixSupported = false;

   public String format( Buffer buffer )
   {
      // A null buffer yields null rather than an empty encoding.
      if ( buffer == null )
         return null;
      TraceEvent formatEvent = formatEventType.begin();
      StandardTokenWriter stream = new StandardTokenWriter();
      try
      {
         format( buffer, stream );
      }
      catch ( IOException impossible )
      {
         // The in-memory StandardTokenWriter does not write to any stream. If an IOException does
         // arise, only a message goes to stderr, and the text written so far is still returned.
         IoUtil.stderrln( "Failed formatting buffer: " + impossible.getMessage() );
      }
      String result = stream.getBuffer();
      formatEvent.end();
      return result;
   }

   public byte[] formatBytes( Buffer buffer ) throws IOException
   {
      if ( buffer == null )
         return null;
      TraceEvent formatEvent = formatEventType.begin();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( out, "UTF-8" ) );
      format( buffer, new StandardTokenWriter( writer ) );
      writer.close(); // the writer must be flushed, otherwise there
      // may be data left in it
      byte[] result = out.toByteArray();
      formatEvent.end();
      return result;
   }

   public void format( Buffer buffer, OutputStream output ) throws IOException
   {
      // There is no null check here; the private format returns at once for null, so only the
      // flushes happen.
      TraceEvent formatEvent = formatEventType.begin();
      // Written in UTF-8, as formatBytes does and parse(InputStream, Buffer) reads.
      BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( output, "UTF-8" ) );
      StandardTokenWriter stream = new StandardTokenWriter( writer );
      format( buffer, stream );
      // Flushes but does not close the stream, which stays owned by the caller.
      writer.flush();
      output.flush();
      formatEvent.end();
   }

   /**
    * Recursive worker that writes one buffer, including every nested buffer, between its begin and
    * end markers.
    */
   private void format( Buffer buffer, StandardTokenWriter stream )
         throws IOException
   {
      if ( buffer == null )
         return;
      stream.write( BEGIN_BUFFER_MARKER );

      String head;
      // A null header is omitted entirely, so parse sees no head marker and does not call
      // setHeader.
      if ( (head = buffer.getHeader()) != null )
      {
         stream.write( HEAD_MARKER );
         stream.write( head );
      }

      BufferIterator iter = buffer.iterator();
      while ( iter.hasNext() )
      {
         Item item = iter.next();
         String name;
         if ( (name = item.getName()) != null )
         {
            stream.write( NAME_MARKER );
            stream.write( name );
         }

         String type;
         if ( (type = item.getType()) != null )
         {
            stream.write( TYPE_MARKER );
            // With prefixing on, "T" and "A" are replaced by the BufferUtil codes, so that a
            // reader learns from the type that a length prefix follows.
            if (isLengthPrefixSupported() && "T".equals(type))
            {
                stream.write( BufferUtil.LENGTH_PREFIXED_TEXT );
            }
            else if (isLengthPrefixSupported() && "A".equals(type))
            {
                stream.write( BufferUtil.LENGTH_PREFIXED_ALPHA );
            }
            else
            {
                stream.write( type );
            }
         }

         String status;
         if ( (status = item.getStatus()) != null )
         {
            stream.write( STATUS_MARKER );
            stream.write( status );
         }

         String identity;
         if ( (identity = item.getIdentity()) != null )
         {
            stream.write( IDENTITY_MARKER );
            stream.write( identity );
         }

         // isValueSet separates an item that was never given a value (no-value marker) from one
         // explicitly set to null (null-value marker).
         if ( item.isValueSet() )
         {
            Object value = item.getValue();
            if ( value == null )
               stream.write( NULL_VALUE_MARKER );
            else if ( value instanceof Buffer )
               format( (Buffer)value, stream );
            else
            {
               stream.write( VALUE_MARKER );
               // type is the item's own type, so the first branch covers items that already carry
               // a substitute code, and the second covers "T" or "A" when prefixing is on; all
               // other values go out as their toString text.
               if ( BufferUtil.LENGTH_PREFIXED_TEXT.equals(type) || BufferUtil.LENGTH_PREFIXED_ALPHA.equals(type) )
                  stream.writePrefixedToken( value.toString() );
               else if ( isLengthPrefixSupported() && ("T".equals(type) || "A".equals(type)) )
                  stream.writePrefixedToken( value.toString() );
               else
                  stream.write( value.toString() );
            }
         }
         else
         {
            stream.write( NO_VALUE_MARKER );
         }
      }
      stream.write( END_BUFFER_MARKER );
   }

   /**
    * Parses the data and fills the Buffer instance supplied.
    */

   public void parse( String data, Buffer buffer )
         throws BufferFormatException, IOException
   {
      // When Str.isEmpty reports the data empty, the buffer is left untouched and no trace event
      // is opened.
      if ( Str.isEmpty(data) )
         return;
      TraceEvent parseEvent = parseEventType.begin();
      Reader reader = new BufferedReader( new StringReader( data ) );
      StandardTokenReader input = new StandardTokenReader( reader );
      // The data must open with the begin marker; the recursive parse then expects that marker
      // already consumed.
      input.matchDelimiter( BEGIN_BUFFER_MARKER );
      parse( input, buffer );
      int rest = reader.read();
      // Any character left after the top-level end marker is rejected; the InputStream variant
      // makes no such check.
      if ( rest >= 0 )
         throw new BufferFormatException( "Unconsumed data!" );
      parseEvent.end();
   }

   public void parse( InputStream input, Buffer buffer )
         throws BufferFormatException, IOException
   {
      TraceEvent parseEvent = parseEventType.begin();
      // The stream is decoded as UTF-8, matching formatBytes and format(Buffer, OutputStream).
      StandardTokenReader stream = newTokenReader( new InputStreamReader( input, "UTF-8" ) );
      stream.matchDelimiter( BEGIN_BUFFER_MARKER );
      parse( stream, buffer );
      parseEvent.end();
   }

   /**
    * Override point so that subclasses can supply a differently behaving token reader to
    * parse(InputStream, Buffer).
    */
   protected StandardTokenReader newTokenReader( Reader reader )
   {
      return new StandardTokenReader( reader );
   }

   /**
    * Expects the begin marker already consumed and fills into until the matching end marker. Item
    * fields must appear in the fixed order name, type, status, identity, then an optional changed
    * marker and the value; any other order ends in the default case.
    */
   protected void parse( StandardTokenReader stream, Buffer into )
         throws BufferFormatException, IOException
   {
      Item item = null;

      char ch = stream.getDelimiter();
      if ( ch == HEAD_MARKER )
      {
         into.setHeader( stream.getToken() );
         ch = stream.getDelimiter();
      }

      while ( true )
      {
         if ( ch == END_BUFFER_MARKER )
         {
            // Each parsed buffer, nested ones included, is frozen once its end marker is read.
            into.freeze();
            return;
         }

         if ( ch == NAME_MARKER )
         {
            item = into.newItem();
            item.setName( stream.getToken() );
            ch = stream.getDelimiter();
         }
         else
         {
            // Items may be unnamed, matching format, which omits null names.
            item = into.newItem();
         }

         if ( ch == TYPE_MARKER )
         {
            item.setType( stream.getToken() );
            ch = stream.getDelimiter();
         }

         if ( ch == STATUS_MARKER )
         {
            item.setStatus( stream.getToken() );
            ch = stream.getDelimiter();
         }

         if ( ch == IDENTITY_MARKER )
         {
            item.setIdentity( stream.getToken() );
            ch = stream.getDelimiter();
         }
         
         // The changed marker is skipped without recording anything on the item.
         if ( ch == CHANGED_VALUE_MARKER )
         {
            ch = stream.getDelimiter();
         }

         switch ( ch )
         {
         case UNCHANGED_VALUE_MARKER:
            // An unchanged marker carries no value text; only the item's flag is set.
            item.setUnchangedValueFlag( true );
            into.addItem( item );
            break;
            
         case VALUE_MARKER:
            // The type token alone decides whether a byte-length prefix precedes the value.
            if (BufferUtil.LENGTH_PREFIXED_TEXT.equals(item.getType()) || BufferUtil.LENGTH_PREFIXED_ALPHA.equals(item.getType()))
            {
                String token = stream.getPrefixedToken();
                item.setValue( token );
            }
            else
            {
                item.setValue( stream.getToken() );
            }
            into.addItem( item );
            break;

         case NO_VALUE_MARKER:
            into.addItem( item );
            break;

         case NULL_VALUE_MARKER:
            item.setValue( null );
            into.addItem( item );
            break;

         case BEGIN_BUFFER_MARKER:
            // newInstance makes nested buffers the same type as their container. The item is added
            // before the recursive call, which consumes the nested content through its end marker.
            Buffer sub = into.newInstance();
            item.setValue( sub );
            into.addItem( item );
            parse( stream, sub );
            break;

         default:
            // Reached for any other delimiter in the value position, including a second name
            // marker.
            throw new BufferFormatException( "Expecting '*', '=' or '(' but found character code " + (int)ch );
         }
         // Reads the delimiter that starts the next item or ends this buffer.
         ch = stream.getDelimiter();
      }
   }
   
   public void setLengthPrefixSupported(boolean lengthPrefixSupported)
   {
      this.lengthPrefixSupported = lengthPrefixSupported;
   }
   
   public boolean isLengthPrefixSupported()
   {
      return lengthPrefixSupported;
   }

}
