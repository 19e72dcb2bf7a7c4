/*
 * Walks a StandardBuffer's items from index 0, reading the buffer's live count on each call but
 * indexing the array it was given at creation; next throws NoSuchElementException past the end.
 */
package ifs.fnd.buffer;

import java.util.NoSuchElementException;

final class StandardBufferIterator implements BufferIterator
{
   private StandardBuffer buffer;
   private Item           items[];
   private int            index;

   StandardBufferIterator( StandardBuffer buffer, Item[] items )
   {
      this.items = items;
      this.buffer = buffer;
      this.index = 0;
   }

   public boolean hasNext()
   {
      return index < buffer.count;
   }

   public Item next()
   {
      if ( index < buffer.count )
         return items[index++];
      throw new NoSuchElementException( "StandardBufferIterator" );
   }

}
