/*
 * Raised when a Buffer lookup finds no item with the given name.
 */
package ifs.fnd.buffer;

import ifs.fnd.service.FndException;

public class ItemNotFoundException extends FndException
{
	// constructors
	public ItemNotFoundException(String itemName)
	{
		super("FNDBUFNOITEM: Item '&1' not found in Buffer.", itemName);
	}

}
