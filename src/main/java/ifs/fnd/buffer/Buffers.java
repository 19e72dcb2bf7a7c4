package ifs.fnd.buffer;

import ifs.fnd.service.FndException;
import ifs.fnd.service.LogOutput;
import ifs.fnd.service.Util;
import ifs.fnd.util.Attribute;
import ifs.fnd.util.InvalidMessageFormatException;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Message;
import ifs.fnd.util.Str;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Conversions between message and buffer, and loading/saving of buffers.
 * @see ifs.fnd.util.Message
 */
public final class Buffers
{
   private static BufferFormatter defaultFormatter = new StandardBufferFormatter();
   private static Buffer defaultBuffer = new StandardBuffer();
   
   private Buffers()
   {
   }
   
   /**
    * Create a new Message object and copy item values from this Buffer.
    * @param buffer Buffer object from which values are copied.
    * @return Message object representing buffer values.
    * @see #toString
    * @see ifs.fnd.util.Message
    */
   public static Message toMessage( Buffer buffer ) throws Exception
   {
      Message msg = new Message();
      Buffers.copy( buffer, msg );
      return msg;
   }
   
   /**
    * Create a new Buffer object and copy item values from this Message.
    * @param msg Message object from which values are copied.
    * @return Buffer object representing message values.
    * @see #toString
    * @see ifs.fnd.util.Message
    */
   public static Buffer fromMessage( Message msg ) throws Exception
   {
      Buffer buf = defaultBuffer.newInstance();
      Buffers.copy( msg, buf );
      return buf;
   }

   /**
    * Copy attributes from a Message to a Buffer.
    * @param source Source message object.
    * @param dest Target buffer object.
    */
   public static void copy( Message source, Buffer dest ) throws IOException
   {
      dest.setHeader( source.getHeader() );
      Attribute[] attributes = source.getAttributes();
      for (int i=0; i<attributes.length; i++)
      {
         Attribute attr = attributes[i];
         String value = attr.value;
         int len = attr.name.length();
         // Attribute names have the form name[:type][/status]; an absent marker is set to the
         // length so the substring bounds below stay valid. For "QTY:N/M" the name is "QTY", the
         // type "N" and the status "M".
         int colon = attr.name.indexOf( ':' );
         if (colon < 0)
            colon = len;
         int slash = attr.name.indexOf( '/' );
         if (slash < 0)
            slash = len;
         String name = (colon == len && slash == len)
            ? attr.name
            : attr.name.substring( 0, (colon < len) ? colon : slash );
         // When a status is present without a type, colon stays at len and type is null; the name
         // then ends at the slash.
         String type = (colon == len) ? null : attr.name.substring( colon+1, slash );
         String status = (slash == len) ? null : attr.name.substring( slash+1 );
         boolean consumed = false;
         // A value starting with '!' is only treated as a nested buffer if it parses as a message
         // with at least one attribute. Otherwise it is kept as a plain string.
         if (value != null && value.startsWith( "!" ))
         {
            Message submsg = tryMessage( value );
            if (submsg != null)
            {
               // The sub-buffer is created from dest, so nested buffers keep the same
               // implementation as their parent.
               Buffer subbuf = dest.newInstance();
               Buffers.copy( submsg, subbuf );
               dest.addItem( new Item( name, type, status, subbuf ) );
               consumed = true;
            }
         }
         if (!consumed)
            dest.addItem( new Item( name, type, status, value ) );
      }
   }
   
   /**
    * Try to parse the specified value as a Message.
    * @param text Value to parse as message.
    * @return Message parsed from the value, or null if invalid.
    */
   private static Message tryMessage( String text ) throws IOException
   {
      Message msg = new Message();
      try
      {
         // A parse failure or an empty result returns null, so the caller falls back to storing
         // the raw text.
         msg.parse( text, false );
      }
      catch (InvalidMessageFormatException fmt)
      {
         return null;
      }
      return (msg.countAttributes() == 0) ? null : msg;
   }
   
   /**
    * Copy items from a Buffer to a Message.
    * Compound items are copied recursively as sub-messages.
    */
   public static void copy( Buffer source, Message dest ) throws Exception
   {
      // A null header is written as "" because the message header is set unconditionally.
      dest.setHeader( Str.nvl( source.getHeader(), "" ) );
      BufferIterator iter = source.iterator();
      while (iter.hasNext())
      {
         Item item = iter.next();
         StringBuilder name = new StringBuilder( Str.nvl( item.getName(), "" ) );
         String type = item.getType();
         if (type != null)
            name.append( ":" ).append( type );
         String status = item.getStatus();
         if (status != null)
            name.append( "/" ).append( status );
         Object value = item.getValue();
         if (item.isCompound())
         {
            Message submsg = new Message();
            Buffer subbuf = (Buffer) value;
            Buffers.copy( subbuf, submsg );
            // Compound items are flattened into the formatted text of a sub-message, which
            // copy(Message, Buffer) turns back into a sub-buffer on the way in.
            dest.addAttribute( name.toString(), submsg.format() );
         }
         else
            dest.addAttribute( name.toString(), (value==null ? null : value.toString()) );
      }
   }
   
   /**
    * Set the default formatter for saving and loading buffers.
    * The initial default formatter is <code>ifs.fnd.buffer.StandardBufferFormatter</code>.
    * @param f Buffer formatter to set as default.
    * @see #getDefaultFormatter
    */
   public static void setDefaultFormatter( BufferFormatter f )
   {
      defaultFormatter = f;
   }

   /**
    * Set the default implementation for internal buffers.
    * The initial default buffer is <code>ifs.fnd.buffer.StandardBuffer</code>.
    * @param buf Buffer implementation to set as default.
    * @see #getDefaultBuffer
    */
   public static void setDefaultBuffer( Buffer buf )
   {
      defaultBuffer = buf;
   }

   /**
    * Get the current default formatter for loading and saving buffers.
    * @return Buffer formatter object.
    * @see #setDefaultFormatter
    */
   public static BufferFormatter getDefaultFormatter()
   {
      return defaultFormatter;
   }

   /**
    * Get the current default implementation for buffers.
    * @return Buffer implementation.
    * @see #setDefaultBuffer
    */
   public static Buffer getDefaultBuffer()
   {
      return defaultBuffer;
   }

   /**
    * Save a buffer using the default buffer formatter.
    * @param buffer Buffer object to be saved.
    * @param filename Name of target file.
    * @see #setDefaultFormatter
    */
   public static void save( Buffer buffer, String filename ) throws IOException
   {
      IoUtil.writeFile( filename, defaultFormatter.format( buffer ) );
   }

   /**
    * Load a buffer from a file.
    * The returned buffer object will be of the default Buffer implementation.
    * @param filename Name of source file.
    * @return Buffer object.
    * @see #setDefaultFormatter
    * @see #setDefaultBuffer
    */
   public static Buffer load( String filename ) throws IOException, BufferFormatException
   {
      // The stream is closed also if parse throws.
      Buffer buffer = defaultBuffer.newInstance();
      try (BufferedInputStream i = new BufferedInputStream( new FileInputStream( filename ) ))
      {
         defaultFormatter.parse( i, buffer );
      }
      return buffer;
   }
   
   /**
    * List the content of an item buffer to standard output.
    * Contained buffers are expanded and listed recursively.
    * @param buf Buffer to list.
    */
   public static void list( Buffer buf ) throws IOException
   {
      list( buf, System.out );
   }
   
   /**
    * List the content of an item buffer to a stream.
    * Contained buffers are expanded and listed recursively.
    * @param buf Buffer to list.
    * @param out Target stream.
    * @see #listToString
    */
   public static void list( Buffer buf, OutputStream out ) throws IOException
   {
      if (out == null)
         return;
      list( buf, new PrintWriter( out, true ) );
   }
   
   /**
    * List the content of an item buffer to a print writer.
    * Contained buffers are expanded and listed recursively.
    * @param buf Buffer to list.
    * @param out Target writer.
    * @see #listToString
    */
   public static void list( Buffer buf, PrintWriter out ) throws IOException
   {
      if (out == null)
         return;
      if (buf == null)
         out.println( "null" );
      else
         Buffers.list( buf, "", out );
      out.flush();
   }
   
   /**
    * List the content of an item buffer to a log output.
    * Contained buffers are expanded and listed recursively.
    * @param buf Buffer to list.
    * @param out Target log output.
    * @see #listToString
    */
   public static void list( Buffer buf, LogOutput out )
   {
      if (out == null)
         return;
      if (buf == null)
         out.put("null");
      else
         Buffers.list( buf, "", out );
   }
      
   /**
    * List the content of an item buffer to a string.
    * Contained buffers are expanded and listed recursively.
    * @param buf Buffer list
    * @return String containing listing of buffer items.
    * @see #list
    */   
   public static String listToString( Buffer buf )
   {
      if (buf == null)
         return "";
      AutoString out = new AutoString();
      Buffers.list( buf, "", out );
      return out.toString();
   }
   
   private static void list( Buffer buf, String indent, PrintWriter out ) throws IOException
   {
      // All three list variants print the header prefixed by '!', then one "index:item" line per
      // item, with nested buffers indented by three spaces per level.
      out.println( indent+"!"+Str.nvl( buf.getHeader(), "" ) );
      BufferIterator iter = buf.iterator();
      int i = 0;
      while (iter.hasNext())
      {
         Item item = iter.next();
         if (item.isCompound())
         {
            out.println( indent+i+":"+item.toString() );
            Buffers.list( item.getBuffer(), indent+"   ", out );
         }
         else
            out.println( indent+i+":"+item.toString() );
         i++;
      }
   }
   
   private static void list( Buffer buf, String indent, LogOutput out )
   {
      out.put( indent+"!"+Str.nvl( buf.getHeader(), "" ) );
      BufferIterator iter = buf.iterator();
      int i = 0;
      while (iter.hasNext())
      {
         Item item = iter.next();
         if (item.isCompound())
         {
            out.put( indent+i+":"+item.toString()+":" );
            Buffers.list( item.getBuffer(), indent+"   ", out );
         }
         else
            out.put( indent+i+":"+item.toString() );
         i++;
      }
   }
   
   private static void list( Buffer buf, String indent, AutoString out )
   {
      out.append( indent, "!", Str.nvl( buf.getHeader(), "" ), "\n" );
      BufferIterator iter = buf.iterator();
      int i = 0;
      while (iter.hasNext())
      {
         Item item = iter.next();
         if (item.isCompound())
         {
            out.append( indent, i+":", item.toString(), ":", "\n" );
            Buffers.list( item.getBuffer(), indent+"   ", out );
         }
         else
            out.append( indent, i+":", item.toString(), "\n" );
         i++;
      }
   }   
   
   /**
    * Helper to save a String value, if not null, on a buffer.
    */
   public static void save( Buffer into, String name, String value )
   {
      if (value != null)
         into.addItem( name, value );
   }
   
   /**
    * Helper to load a String value from a buffer.
    *
    * @return A valid String or null if no value is found
    */
   public static String loadString( Buffer from, String name )
   {
      return from.getString( name, null );
   }
   
   /**
    * Helper to save an int value, if not zero, on a buffer.
    */
   public static void save( Buffer into, String name, int value )
   {
      if (value != 0)
         into.addItem( name, value );
   }
   
   /**
    * Helper to load an int value from a buffer.
    *
    * @return An int value or zero if no value is found
    */
   public static int loadInt( Buffer from, String name )
   {
      return from.getInt( name, 0 );
   }
   
   /**
    * Helper to save a double value, if not zero, on a buffer.
    */
   public static void save( Buffer into, String name, double value )
   {
      // Zero is never stored, so loadDouble returns 0 both for a stored zero and for a missing
      // item.
      if (value != 0)
         into.addItem( name, Double.toString(value) );
   }
   
   /**
    * Helper to load a double value from a buffer.
    *
    * @return A double value or zero if no value is found
    */
   public static double loadDouble( Buffer from, String name )
   {
      String s = from.getString( name, null );
      return Str.isEmpty(s) ? 0 : Double.valueOf(s).doubleValue();
   }
   
   /**
    * Helper to save a flag value, if true, on a buffer.
    * The flag is treated as Boolean.TRUE, no value is stored
    * as a false flag value.
    */
   public static void save( Buffer into, String name, boolean value )
   {
      // False is stored as absence, and loadBoolean treats anything other than "Y" as false.
      if (value)
         into.addItem( name, "Y" );
   }
   
   /**
    * Helper to load a boolean value from a buffer.
    *
    * @return True if "Y" is found, otherwise false.
    */
   public static boolean loadBoolean( Buffer from, String name )
   {
      return "Y".equals( from.getString( name, null ) );
   }
   
   /**
    * Helper to save a Buffer value, if not null, on a buffer.
    */
   public static void save( Buffer into, String name, Buffer value )
   {
      if (value != null)
         into.addItem( name, value );
   }
   
   /**
    * Helper to load a Buffer value from a buffer.
    *
    * @return A Buffer value or null if no value is found
    */
   public static Buffer loadBuffer( Buffer from, String name )
   {
      return from.getBuffer( name, null );
   }
   
   /**
    * Helper to save a String array by storing each array element
    * as a numbered item on a sub-buffer added into a named item.
    * If the array is null it is not saved.
    */
   public static void save( Buffer into, String name, String[] value )
   {
      if (value == null)
         return;
      save( into, name, value, value.length );
   }
   
   private static String elemName( int i )
   {
      return Integer.toString(i);
   }
   
   /**
    * Writes exactly count elements named "0", "1", ...; count must not exceed value.length. Null
    * elements are passed to addItem as they are.
    */
   public static void save( Buffer into, String name, String[] value, int count )
   {
      if (value == null)
         return;
      Buffer sub = into.newInstance();
      for (int i=0; i<count; i++)
         sub.addItem( elemName(i), value[i] );
      into.addItem( name, sub );
   }
   
   /**
    * Helper to load an array of String values from a buffer,
    * assuming the values are stored as described by
    * {@link #save save(Buffer,String,String[])}.
    */
   public static String[] loadStringArray( Buffer from, String name )
   {
      Buffer buf = from.getBuffer( name, null );
      if (buf == null)
         return null;
      // Elements are read back by position, not by name, so this relies on the order that save
      // wrote them in.
      String[] arr = new String[ buf.countItems() ];
      for (int i=0; i<arr.length; i++)
         arr[i] = buf.getString(i);
      return arr;
   }
   
   /**
    * Sort a buffer of Buffer items.
    * @see #quickSort
    * @see #sortItems
    */
   public static void sort( Buffer buf, RowComparator comparator ) throws Exception
   {
      // Each row buffer gets a temporary trailing item holding its original index, which the
      // comparator can use to break ties. The last item is removed again after sorting, so every
      // item must be a compound row.
      int count = buf.countItems();
      Item[] arr = new Item[count];
      for (int i = 0; i < count; i++)
      {
         Item row = buf.getItem( i );
         row.getBuffer().addItem(null, i);
         arr[i] = row;
      }
      Buffers.quickSort( arr, comparator );
      // All items are removed and re-added in sorted order; the Item objects themselves are
      // reused.
      buf.removeItems();
      for (int i = 0; i < count; i++)
      {
         Item row = arr[i];
         Buffer data = row.getBuffer();
         data.removeItem( data.countItems() - 1 );
         buf.addItem( row );
      }
   }
   
   /**
    * Sort a buffer of any items.
    * @see #quickSort
    * @see #sort
    */
   public static void sortItems( Buffer buf, ItemComparator comparator ) throws Exception
   {
      Item[] arr = new Item[buf.countItems()];
      for (int i = 0; i < arr.length; i++)
      {
         arr[i] = buf.getItem( i );
      }
      Buffers.quickSort( arr, comparator );
      buf.removeItems();
      for (int i = 0; i < arr.length; i++)
      {
         buf.addItem( arr[i] );
      }
   }
   
   private static void quickSort( Item[] arr, ItemComparator comp ) throws Exception
   {
      Buffers.quickSort( arr, 0, arr.length-1, comp );
   }

   /**
    * Hoare-style partition around the middle element; the unsigned shift keeps (lo0+hi0)/2 from
    * overflowing. An empty or one-element range does nothing because hi0 <= lo0.
    */
   private static void quickSort( Item[] a, int lo0, int hi0, ItemComparator c ) throws Exception
   {
      int lo = lo0;
      int hi = hi0;
      if (hi0 > lo0)
      {
         Item mid = a[(lo0 + hi0) >>> 1];
         while (lo <= hi)
         {
            while (lo < hi0 && c.compare( a[lo], mid ) < 0)
            {
               ++lo;
            }
            while (hi > lo0 && c.compare( mid, a[hi] ) < 0)
            {
               --hi;
            }
            if (lo <= hi)
            {
                  Buffers.swap( a, lo, hi );
                  ++lo;
                  --hi;
            }
         }
         if (lo0 < hi)
            Buffers.quickSort( a, lo0, hi, c );
         if (lo < hi0)
            Buffers.quickSort( a, lo, hi0, c );
      }
   }

   private static void swap( Item[] x, int a, int b )
   {
      Item t = x[a];
      x[a] = x[b];
      x[b] = t;
   }
   
   /**
    * Merges compound items with duplicate names into a single item.
    * Duplicate simple items cause an exception; sub-buffers
    * are scanned recursively.
    *
    * @param buf Buffer to be scanned for duplicates.
    */
   public static void mergeDuplicates( Buffer buf ) throws FndException
   {
      Buffers.mergeDuplicates( buf, "" );
   }
   
   private static void mergeDuplicates( Buffer buf, String topic ) throws FndException
   {
      // items maps each name to its first position, toscan holds the first occurrence of each
      // compound name, and todel holds the later duplicates whose children were moved into that
      // first occurrence.
      Map<String,Integer> items = Util.newHashMap();
      Map<Integer,Integer> toscan = Util.newHashMap();
      ArrayList<Integer> todel = Util.newArrayList();
      int i;
      for (i = 0; i < buf.countItems(); i++)
      {
         Item item = buf.getItem( i );
         String name = item.getName();
         if (item.isCompound())
         {
            Integer pos = items.get( name );
            if (pos != null)
            {
               // The item exists before; merge the new one with the old
               Item prev = buf.getItem( pos.intValue() );
               if (!prev.isCompound())
                  throw new FndException("FNDBFSDUPI1: Duplicate definition of item '&1'.", topic + name);
               Buffer prvsub = prev.getBuffer();
               Buffer sub = item.getBuffer();
               BufferIterator itr = sub.iterator();
               while (itr.hasNext())
                  prvsub.addItem( itr.next() );
               // toscan shouldn't have been put in this case
               todel.add( i );
            }
            else
            {
               // New item; scan later
               pos = i;
               toscan.put(pos, pos);
               items.put( name, pos );
            }
         }
         else
         {
            if (items.get( name ) != null)
               throw new FndException("FNDBFSDUPI2: Duplicate definition of item '&1'.", topic + name);
            items.put( name, i );
         }
      }
      // Recursion runs only after this level is merged, so the combined children of duplicates are
      // checked together, using the topic path such as "A/B/" in error messages.
      for(int j : toscan.values()) {
         Item item = buf.getItem( j );
         String name = item.getName();
         Buffers.mergeDuplicates( item.getBuffer(), topic + name + "/" );
      }
      // Delete the merged items
      for (i=todel.size()-1; i>=0; i--) {
         buf.removeItem( todel.get(i) );
      }
   }
   
   // --- Test driver
   
   public static void main( String[] arg ) throws Exception
   {
      // arg[0] is the message file to read; the round trip writes tmp.ifm in the working
      // directory.
      Message msg = Message.parseFile( arg[0] );
      Buffer buf = new StandardBuffer();
      Buffers.copy( msg, buf );
      Buffers.list( buf, System.out );
      
      // Save
      Message msg2 = new Message();
      Buffers.copy( buf, msg2 );
      msg2.save( "tmp.ifm" );
      Buffer buf2 = new StandardBuffer();
      Buffers.copy( msg2, buf2 );
      IoUtil.stdoutln( "equals()=" + buf2.equals( buf ) );
   }
}
