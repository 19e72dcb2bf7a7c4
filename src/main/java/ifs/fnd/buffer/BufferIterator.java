package ifs.fnd.buffer;

/**
 * Class for iterating through items in a Buffer.
 */
public interface BufferIterator {
      
   /**
    * Determines whether anymore Items exist by itself.
    *
    * @return true if more items
    */
   public boolean hasNext();        
   
   
   /**
    * Returns the next Item in the collection.
    *
    * @return The next item in the collection.
    */
   public Item next();   

}
