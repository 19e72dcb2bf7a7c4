package ifs.fnd.buffer;

import java.io.Serializable;

/**
 * Class for handling buffer objects.
 * 
 * A Buffer object holds a collection of Item objects
 */
public interface Buffer extends Serializable, Cloneable 
{    
    /**
     * Sets the 'header' for the buffer.
     * 
     * @param header The header string
     */
    public void setHeader(String header);

    
    /**
     * Gets the 'header' value of the buffer.
     * 
     * @return The header string
     */
    public String getHeader();

    
    /**
     * Count the number of items in this Buffer.
     * <b>Note:</b> This method counts top-level items, not 
     * recursively.
     * 
     * @return Number of items in this Buffer
     */
    public int countItems();    
    
    
    /**
     * Counts the number of items with the given name. The search 
     * is exact and case matters.
     * 
     * @param name
     * @return Number of values found
     */
    public int countItems(String name);
    
    
    /**
     * Returns an iterator of all Items in the buffer
     * 
     * @return an iterator of type {@link ifs.fnd.buffer.BufferIterator}
     */
    public BufferIterator iterator();
    
    
    /**
     * Adds an Item to the buffer using the Item's name.
     * 
     * @param item Added Item
     * @return Number of items in the buffer after addition
     */
    public int addItem(Item item);

    
    /**
     * Adds an Item to the buffer.
     * 
     * @param name Name for the Item to add
     * @param value Value for the Item to add
     * @return Number of items in the buffer after addition
     * @see ifs.fnd.buffer.Item
     */
    public int addItem(String name, Object value);

    
    /**
     * Adds an Item to the buffer.
     * 
     * @param name Name for the Item to add
     * @param value Value for the Item to add
     * @return Number of items in the buffer after addition
     * @see ifs.fnd.buffer.Item
     */
    public int addItem(String name, Buffer value);

    
    /**
     * Adds an Item to the buffer.
     * 
     * @param name Name for the Item to add
     * @param value Value for the Item to add
     * @return Number of items in the buffer after addition
     * @see ifs.fnd.buffer.Item
     */
    public int addItem(String name, String value);

    
    /**
     * Adds an Item to the buffer.
     * 
     * @param name Name for the Item to add
     * @param value Value for the Item to add
     * @return Number of items in the buffer after addition
     * @see ifs.fnd.buffer.Item
     */
    public int addItem(String name, int value);
    

    
    /**
     * Inserts an Item into a given position to the buffer.
     * 
     * @param item Inserted Item
     * @param position Position of the inserted Item
     * @return Returns position of the last item in the Buffer after addition
     * 
     * @see ifs.fnd.buffer.Item
     */
    public int insertItem(Item item, int position) ;


   /**
     * Sets a single Item to the buffer. If there already is
     * an Item with the same name, it will be replaced. 
     * 
     * @param name Name of the Item to set
     * @param value Value for the Item to add
     * @return Number of items in the buffer
     */
    public int setItem(String name, String value);
    
    /**
     * Sets a single Item to the buffer. If there already is
     * an Item with the same name, it will be replaced. 
     * 
     * @param name Name of the Item to set
     * @param value Value for the Item to add
     * @return Number of items in the buffer
     */
    public int setItem(String name, int value);
    
    /**
     * Search for named item. The items are searched from begin
     * to end but only top-level items are checked.  
     * 
     * @param key item name
     * @return position the requested item in the buffer or -1 if not found
     * @see ifs.fnd.buffer.Item
     */
    public int getItemPosition(String key);
     
    /**
     * Search for Item at a particular position
     * @param key position of Item to retrieve
     * @return the requested item in the buffer or null if not found
     * @see ifs.fnd.buffer.Item
     */
    public Item getItem(int key);
 
    
   /**
    * Retrieves an Item by its name.
    * 
    * @param key name of the Item to search for
    * @return Item object
    * @exception ItemNotFoundException if no Item with the name exists
    */
    public Item getItem(String key) throws ItemNotFoundException;
    
    
    /**
     * Retrieves an Item by its name.
     * 
     * @param key name of the Item to search for
     * @param def value if the Item not existing in the Buffer
     * @return Item object or default value
     */
    public Item getItem(String key, Item def);
    
    
    /**
     * Retrieves value of an Item as a String by its position
     * @param key numerical index of the Item to search for
     * @return String value or null
     */
    public String getString(int key);
    
    
    /**
     * Retrieves value of an Item by its name as a String.
     * 
     * @param key name of the Item to search for
     * @return String object or null
     * @throws ItemNotFoundException if no Item exists.
     */
    public String getString(String key) throws ItemNotFoundException;
    
                                                  
   /**
    * Retrieves value of an Item by its name as a String.
    * If no Item found, the result will be the value specified as default.
    * 
    * @param key name of the Item to search for
    * @param def the default value
    * @return String object or the default value
    */
    public String getString(String key, String def);
    

    /**
     * Retrieves value of an Item by its numerical index as an int.
     * 
     * @param key numerical index of the Item to search for
     * @return the int value stored to the Item
     */
    public int getInt(int key);
    
    
    /**
     * Retrieves value of an Item by its name as an int.
     * 
     * @param key name of the Item to search for
     * @return the int value stored to the Item
     * @throws ItemNotFoundException if no Item exists.
     */
    public int getInt(String key) throws ItemNotFoundException;
    
    
    /**
     * Retrieves value of an Item by its name as an int.
     * If no Item found, the result will be the value specified as default.
     * 
     * @param key name of the Item to search for
     * @param def the default value to use
     * @return the int value stored to the Item or the def value
     */
    public int getInt(String key, int def);
    
    
    /**
     * Retrieves value of an Item by its numerical index as an Object.
     * 
     * @param key numerical index of an Item to search for
     * @return an Object that is the value of the Item or null
     */
    public Object getObject(int key);
    
    
    /**
     * Retrieves value of an Item by its name as an Object.
     * 
     * @param key name of an Item to search for
     * @return an Object that is the value of the Item or null
     * @throws ItemNotFoundException if no Item exists.
     */
    public Object getObject(String key) throws ItemNotFoundException;
    
    
    /**
     * Retrieves value of an Item by its name as an Object.
     * 
     * @param key name of an Item to search for
     * @param def the default object
     * @return an Object that is the value of the Item or the def value
     */
    public Object getObject(String key, Object def);
        
    
    /**
     * Retrieves value of an Item by its numerical index as a Buffer.
     * 
     * @param key numerical index of an Item to search for
     * @return a Buffer object that is the (sub-)value of the Item or null
     */
    public Buffer getBuffer(int key);    
    
    
    /**
     * Retrieves value of an Item by its name as a Buffer.
     * 
     * @param key name of an Item to search for
     * @return a Buffer object that is the (sub-)value of the Item or null
     * @throws ItemNotFoundException if no Item exists.
     */
    public Buffer getBuffer(String key) throws ItemNotFoundException;
    
    
    /**
     * Retrieves value of an Item by its name as a Buffer.
     * 
     * @param key name of an Item to search for
     * @param def the default object
     * @return a Buffer object that is the (sub-)value of the Item or the def value
     */
    public Buffer getBuffer(String key, Buffer def);
    
    
    /**
     * Removes an Item from the Buffer by its name.
     * 
     * @param name name of the Item to remove
     */
    public void removeItem(String name);
    
    
    /**
     * Removes an item from the Buffer by its numerical index.
     * 
     * @param pos index of the Item to remove
     */
    public void removeItem(int pos);
    
    
    /**
     * Removes all Items from the Buffer.
     */
    public void removeItems();
    
    
    /**
     * Finds an Item with the given name.
     * 
     * @param name
     */
    public Item findItem(String name);
    
    
    /**
     * Clears out any contents of this buffer 
     */
    public void clear();
    
    
    /**
     * @return A Buffer of the same type as this one
     */
    public Buffer newInstance();    
     
    /**
     * Compares two Buffers
     * 
     * @param obj The obj to compare with this Buffer
     * @return true if both are equal, false if not
     */
    public boolean equals(Object obj);
    
    
    /**
     * Creates a clone of this Buffer (a copy)
     * 
     * @return the copy of this Buffer
     */
    public Object clone();
    
    
    /**
     * Returns Hash Code for this Buffer
     * 
     * @return the Hash Code of this Buffer
     */    
    public int hashCode();

    /**
     * Creates an Item that is not yet part of this buffer. The binary parser fills it in and then
     * calls addItem.
     */
    public Item newItem();
    public boolean isFrozen();    
    /**
     * The binary parser calls this once all items of a buffer, including nested ones, have been
     * added.
     */
    public void freeze();
    public void unfreeze();    
}
