/*
 * Objects that write their state into, and restore it from, a PackedObject.
 */
package ifs.fnd.util;

public interface Packable 
{
	public void pack( PackedObject packed ) throws Exception;
	public void unpack( PackedObject packed )  throws Exception;
}
