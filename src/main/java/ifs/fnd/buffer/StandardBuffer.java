/*
 * Holds an ordered, growable list of named items plus an optional header, and lets callers add,
 * insert, replace, look up, remove and nest items; an item whose value is another Buffer forms a
 * subtree that findItem reaches by slash-separated paths. Items live in the first count slots of
 * the items array, which doubles when full. Lookups by name scan that prefix and return the first
 * match, so duplicate names are allowed and later duplicates are reachable only by position or
 * iteration. Typed getters either throw ItemNotFoundException, return a caller default, or throw a
 * RuntimeException when the stored value has the wrong type. The frozen flag is set and reported
 * here, but the other methods in this class do not consult it.
 */
package ifs.fnd.buffer;

public class StandardBuffer implements Buffer
{
   protected String header;
   protected int count; // no of items stored in 'items'
   /**
    * Backing array; only indices 0 to count-1 hold items, and removeItem nulls the slot it
    * vacates.
    */
   protected Item items[];
   protected boolean frozen;

   public StandardBuffer()
   {
      // Starts with 16 slots; addItem doubles the capacity each time it fills, for example 16,
      // then 32, then 64.
      items = new Item[16];
      count = 0;
   }

   public void clear()
   {
      header = null;
      // Unlike removeItems, this also drops the header and resets the frozen flag.
      items = new Item[16];
      count = 0;
      frozen = false;
   }

   public void setHeader( String header )
   {
      this.header = header;
   }

   public String getHeader()
   {
      return header;
   }

   public int countItems()
   {
      return count;
   }

   /**
    * Counts every item whose name equals the argument, since names may repeat; a null name gives
    * 0.
    */
   public int countItems( String name )
   {
      if ( name == null )
         return 0;
      int n = 0;
      for ( int i = 0; i < count; i++ )
      {
         if ( name.equals( items[i].getName() ) )
            n++;
      }
      return n;
   }

   public BufferIterator iterator()
   {
      // The iterator takes this array reference now but reads count from the buffer on each call.
      return new StandardBufferIterator( this, items );
   }

   public int addItem( Item item )
   {
      // checkItem is an override point for subclasses to reject items; here it does nothing, and
      // it runs before the null check, so an override can receive null.
      checkItem( item );
      if ( item == null )
         throw new RuntimeException( "null Items not allowed in Buffer" );
      // Grows only when full: with count 16 a 32-slot array is made and all 16 items are copied
      // over.
      if ( count == items.length )
      {
         Item[] newitems = new Item[2 * count];
         System.arraycopy( items, 0, newitems, 0, items.length );
         items = newitems;
      }
      items[count] = item;
      // Returns the index the item landed at, which is count before the increment.
      return count++;
   }

   public int addItem( String itemName, Object value )
   {
      // newItem is used so that a subclass can supply its own Item type for every convenience
      // overload.
      Item item = newItem();
      item.setName( itemName );
      item.setValue( value );
      return addItem( item );
   }

   public int addItem( String itemName, Buffer value )
   {
      Item item = newItem();
      item.setName( itemName );
      item.setValue( value );
      return addItem( item );
   }

   public int addItem( String itemName, String value )
   {
      Item item = newItem();
      item.setName( itemName );
      item.setValue( value );
      return addItem( item );
   }

   public int addItem( String itemName, int value )
   {
      Item item = newItem();
      item.setName( itemName );
      item.setValue( value );
      return addItem( item );
   }

   public int insertItem( Item item, int position )
   {
      // A negative position or one beyond count appends at the end instead of failing.
      if ( position < 0 || position > count )
         position = count;
      // addItem first puts the item at the end and bumps count; the arraycopy then shifts the
      // range from position up one slot, overwriting that temporary copy. Example: [a,b,c]
      // inserting x at 1 gives [a,b,c,x], then [a,b,b,c], then [a,x,b,c].
      addItem( item );
      System.arraycopy( items, position, items, position + 1, count - 1 - position );
      items[position] = item;
      return position;
   }

   /**
    * Replaces the value of the first item with this name, or appends a new item if there is none;
    * returns the affected position.
    */
   public int setItem( String itemName, String value )
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         return addItem( itemName, value );
      getItem( i ).setValue( value );
      return i;
   }

   public int setItem( String itemName, int value )
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         return addItem( itemName, value );
      getItem( i ).setValue( value );
      return i;
   }

   /**
    * Linear scan returning the first match; returns -1 for a null name or a name that is absent.
    */
   public int getItemPosition( String itemName )
   {
      if ( itemName == null )
         return -1;
      Item item;
      for ( int i = 0; i < count; i++ )
      {
         item = items[i];
         if ( itemName.equals( item.getName() ) )
            return i;
      }
      return -1;
   }

   public Item getItem( int position )
   {
      // Out-of-range positions return null here, whereas getString, getInt and getObject with an
      // int index the array directly.
      return position < 0 || position >= count ? null : items[position];
   }

   public Item getItem( String itemName ) throws ItemNotFoundException
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         throw new ItemNotFoundException( itemName );
      return items[i];
   }

   public Item getItem( String itemName, Item defaultValue )
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         return defaultValue;
      return items[i];
   }

   public String getString( int position )
   {
      return forceString( position );
   }

   public String getString( String itemName ) throws ItemNotFoundException
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         throw new ItemNotFoundException( itemName );
      return forceString( i );
   }

   public String getString( String itemName, String defaultValue )
   {
      int i = getItemPosition( itemName );
      return i >= 0 ? forceString( i ) : defaultValue;
   }

   /**
    * A null value is returned as null; any other non-String value throws with the item's name,
    * position and class, and no toString conversion is attempted.
    */
   private String forceString( int position )
   {
      Item item = items[position];
      Object obj = item.getValue();
      if ( obj != null && ! ( obj instanceof String ) )
         throw new RuntimeException( "Item name=" + item.getName() + " position=" + position + " type=" + ( obj.getClass().getName() ) + " cannot be converted to String." );
      return (String) obj;
   }

   public int getInt( int position )
   {
      return items[position].getInt();
   }

   public int getInt( String itemName ) throws ItemNotFoundException
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         throw new ItemNotFoundException( itemName );
      return items[i].getInt();
   }

   public int getInt( String itemName, int defaultValue )
   {
      int i = getItemPosition( itemName );
      return i >= 0 ? items[i].getInt() : defaultValue;
   }

   public Object getObject( int position )
   {
      return items[position].getValue();
   }

   public Object getObject( String itemName ) throws ItemNotFoundException
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         throw new ItemNotFoundException( itemName );
      return items[i].getValue();
   }

   public Object getObject( String itemName, Object defaultValue )
   {
      int i = getItemPosition( itemName );
      return i >= 0 ? items[i].getValue() : defaultValue;
   }

   public Buffer getBuffer( int position )
   {
      return forceBuffer( position );
   }

   public Buffer getBuffer( String itemName ) throws ItemNotFoundException
   {
      int i = getItemPosition( itemName );
      if ( i < 0 )
         throw new ItemNotFoundException( itemName );
      return forceBuffer( i );
   }

   public Buffer getBuffer( String itemName, Buffer defaultValue )
   {
      int i = getItemPosition( itemName );
      return i >= 0 ? forceBuffer( i ) : defaultValue;
   }

   /**
    * Unlike forceString, a null value also throws here, and an empty type name is reported.
    */
   private Buffer forceBuffer( int position )
   {
      Item item = items[position];
      Object obj = item.getValue();
      if ( obj instanceof Buffer )
         return (Buffer) obj;
      else
         throw new RuntimeException( "Item name=" + item.getName() + " position=" + position + " type=" + ( obj == null ? "" : obj.getClass().getName() ) + " is not a Buffer." );
   }

   public void removeItem( String itemName )
   {
      int i = getItemPosition( itemName );
      if ( i >= 0 )
         removeItem( i );
   }

   public void removeItem( int position )
   {
      // Out-of-range positions are ignored. Example: with count 4, removing position 1 moves the
      // two items at 2 and 3 down one slot, then nulls slot 3 and leaves count at 3.
      if ( position < 0 || position >= count )
         return;
      System.arraycopy( items, position + 1, items, position, count - 1 - position );
      items[--count] = null;
   }

   /**
    * Keeps the header and the frozen flag, unlike clear.
    */
   public void removeItems()
   {
      items = new Item[16];
      count = 0;
   }

   /**
    * For "a/b/c" the first item named "a" is looked up, and if its value is a Buffer the search
    * recurses with "b/c". A non-Buffer or missing step returns null, as does a trailing slash such
    * as "a/".
    */
   public Item findItem( String itemName )
   {
      int pos = itemName.indexOf( '/' );
      if ( pos < 0 )
         return getItem( itemName, null );
      if ( pos + 1 == itemName.length() ) // special case for paths ending
      // with a slash
         return null;

      Object obj = getObject( itemName.substring( 0, pos ), null );
      if ( ! ( obj instanceof Buffer ) )
         return null;
      return ( (Buffer) obj ).findItem( itemName.substring( pos + 1 ) );
   }

   /**
    * Return a new Buffer instance of the same type.
    */
   public Buffer newInstance()
   {
      return new StandardBuffer();
   }

   public boolean equals( Object obj )
   {
      // Only StandardBuffer instances can be equal. Headers must match, both null or equal, and
      // items must be pairwise equal in order, with the other buffer's iterator exhausted at the
      // end, so the counts must be equal too.
      if ( obj == null || ! ( obj instanceof StandardBuffer ) )
         return false;
      Buffer that = (Buffer) obj;
      String thishead = header;
      String thathead = that.getHeader();
      if ( ! ( ( thishead == null && thathead == null ) || ( thishead != null && thishead.equals( thathead ) ) ) )
         return false;
      BufferIterator b = that.iterator();
      for ( int i = 0; i < count; i++ )
      {
         if ( ! b.hasNext() )
            return false;
         if ( ! items[i].equals( b.next() ) )
            return false;
      }
      return ! b.hasNext();
   }

   public Object clone()
   {
      // The copy is always a plain StandardBuffer, whatever the runtime class of this one, and its
      // frozen flag starts false. Items are cloned one by one through Item.clone.
      Buffer newBuffer = new StandardBuffer();

      newBuffer.setHeader( header );

      Item item;
      for ( int i = 0; i < count; i++ )
      {
         item = items[i];
         if ( item != null )
            item = (Item) item.clone();
         newBuffer.addItem( item );
      }
      return newBuffer;
   }

   public String toString()
   {
      StringBuilder s = new StringBuilder();
      s.append( getClass().getName() ).append( ' ' ).append( getHeader() );
      s.append( ": hash=" ).append( hashCode() );
      s.append( ", " ).append( countItems() ).append( " items" );
      return s.toString();
   }

   public int hashCode()
   {
      // XORs the header hash with each item hash divided by (i % 16 + 1); for example the item at
      // index 17 contributes its hash divided by 2, so the same item at a different position
      // usually changes the result.
      int hash = 0;
      if ( header != null )
         hash ^= header.hashCode();
      Item item;
      for ( int i = 0; i < count; i++ )
      {
         item = items[i];
         if ( item != null )
            hash ^= item.hashCode() / ( i % 16 + 1 );
      }
      return hash;
   }

   /**
    * Factory used by the addItem overloads and by the formatter's parser, so that subclasses can
    * supply their own items.
    */
   public Item newItem()
   {
      return new Item();
   }

   /**
    * No-op validation hook called by addItem for every item added.
    */
   public void checkItem( Item item )
   {
   }

   public boolean isFrozen()
   {
      return frozen;
   }

   public void freeze()
   {
      frozen = true;
   }

   public void unfreeze()
   {
      frozen = false;
   }

}
