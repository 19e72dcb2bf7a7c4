package ifs.fnd.buffer;

import ifs.fnd.service.FndException;
import ifs.fnd.util.Str;

/**
 * DataFormatter class for handling boolean values.
 *
 * @see DataFormatter
 */
public final class BooleanFormatter extends DataFormatter implements Cloneable {
	
    /**
     * The mask is ignored. Only the BOOLEAN type id is accepted; any other id throws from init.
     */
    public BooleanFormatter(int typeId, String mask) throws FndException {
        init(typeId);
    }

    /**
     * The params buffer is ignored; this always builds a BOOLEAN formatter.
     */
    public BooleanFormatter(Buffer params) throws FndException {
        this();
    }

    /**
     * Empty Constructor 
     */
    public BooleanFormatter() throws FndException {
        init(BOOLEAN);
    }

    /**
     * Accepts only the boolean type id.
     */
	private void init(int typeId) throws FndException {
        // BOOLEAN is the only type id this formatter supports, matching getTypeId.
        switch(typeId) {
        
        case BOOLEAN:
          break;
        
        default:
            throw new FndException("FNDBOOLTYP: Invalid Type Id '&1' for BooleanFormatter", 
            		getTypeName(typeId));        
        }
    }

    /**
     * Get the Type Id for Boolean Data
     * 
     * @return the boolean type id (BOOLEAN)
     */
    public int getTypeId() {
        return BOOLEAN;
    }

    /**
     * Get the given java.lang.Boolean(obj) value formatted as a String.  
     * Could also be done by obj.toString() but this is done to give more 
     * sensible values to the user
     * 
     * @param obj The Boolean to format
     * @return TRUE If the Boolean is TRUE
     * @return FALSE If the Boolean is FALSE
     */
    public String format(Object obj) {
        // Null formats as null. Any non-null value that is not a Boolean throws
        // ClassCastException.
        return obj == null ? null : ((Boolean) obj).booleanValue() ? "TRUE" : "FALSE";
    }

    /**
     * Returns the Boolean Object for the given String.
     * 
     * @param value tha String to be parsed into Boolean Object
     * @return Boolean.TRUE If the String value is "TRUE"
     * @return Boolean.FALSE If the String value is "FALSE"
     */
    public Object parse(String value) throws FndException {
        // Null or empty text parses to null. Matching is case-sensitive, so "true" or "False"
        // throws FndException.
        if (Str.isEmpty(value))
            return null;
        if ("TRUE".equals(value))
            return Boolean.TRUE;
        if ("FALSE".equals(value))
            return Boolean.FALSE;
        else
            throw new FndException("FNDPARSEBOOL: Cannot parse string '&1' into Boolean value.", value);        
    }  
    
    /**
     * Skips init, so cloning can never throw the FndException the public constructors declare.
     */
    private BooleanFormatter(boolean dummy) {        
    }
    
    /**
     * @return A new instance of this BooleanFormatter
     */
    public Object clone() {
    	// The formatter has no state, so a fresh instance is a complete copy.
    	return new BooleanFormatter(true);
    }    
}
