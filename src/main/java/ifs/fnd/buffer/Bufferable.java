package ifs.fnd.buffer;

/**
 * Base interface for classes wanting to store and load itself from a buffer.
 */
public interface Bufferable {
    
    /**
     * Save this object into the given buffer.
     */
    public void save(Buffer b);
    
    
    /**
     * Load this object from the given buffer.
     */
    public void load(Buffer b) throws Exception;
}
