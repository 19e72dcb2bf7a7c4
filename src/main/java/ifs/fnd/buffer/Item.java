/*
 * Holds one named entry of a Buffer. Besides the name it carries optional type, status and
 * identity strings, and a value that may itself be a Buffer, which makes the item compound. The
 * valueSet flag records whether any value was assigned, including null. The unchangedValue flag is
 * set separately by parsers. The typed getters cast or parse the stored object. clone copies
 * nested buffers through Buffer.clone, while equals and hashCode compare the five data fields and
 * ignore both flags.
 */
package ifs.fnd.buffer;

import java.io.Serializable;

public class Item implements Serializable, Cloneable
{
	private String name;
	private String type;
	private String status;
	private String identity;
	private Object value;
	/**
	 * Tells an item explicitly set to null apart from one that never got a value. Every value
	 * setter and every value-taking public constructor sets it to true.
	 */
	private boolean valueSet;
	private boolean unchangedValue;

	public Item()
	{
		valueSet = false;
		unchangedValue = false;
	}

	public Item(String name)
	{
		this();
		this.name = name;
	}

	public Item(String name, Object value)
	{
		this();
		this.name = name;
		this.value = value;
		valueSet = true;
	}

	public Item(String name, int value)
	{
		this();
		this.name = name;
		this.value = Integer.valueOf(value);
		valueSet = true;
	}

	public Item(String name, String type, String status, Object value)
	{
		this();
		this.name = name;
		this.type = type;
		this.status = status;
		this.value = value;
		valueSet = true;
	}

	/**
	 * Used by clone to rebuild an item with both flags copied exactly, rather than forced to true
	 * as the public value constructors do.
	 */
	protected Item(String name, String type, String status, String identity, Object value, boolean valueSet, boolean unchangedValue)
	{
		this();
		this.name = name;
		this.type = type;
		this.status = status;
		this.identity = identity;
		this.value = value;
		this.valueSet = valueSet;
		this.unchangedValue = unchangedValue;
	}

	public void setIdentity(String id)
	{
		identity = id;
	}

	public String getIdentity()
	{
		return identity;
	}

	public boolean isValueUnchanged()
	{
		return unchangedValue;
	}

	public void setUnchangedValueFlag(boolean value)
	{
		unchangedValue = value;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getStatus()
	{
		return status;
	}

	public boolean isCompound()
	{
		return value != null && value instanceof Buffer;
	}

	public boolean isValueSet()
	{
		return valueSet;
	}

	public void setValue(Object value)
	{
		this.value = value;
		valueSet = true;
	}

	public void setValue(int value)
	{
		this.value = Integer.valueOf(value);
		valueSet = true;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Integer and Double values are turned into text. A String is returned as is and null gives
	 * null, while any other type throws ClassCastException.
	 */
	public String getString()
	{
		if( (value instanceof Integer) || (value instanceof Double) )
			return value.toString();
		else
			return (String)value;
	}

	/**
	 * Integer values are unboxed, and anything else is cast to String and parsed. A null value
	 * makes Integer.parseInt throw NumberFormatException, and a Long value throws
	 * ClassCastException.
	 */
	public int getInt()
	{
		if (value instanceof Integer)
			return ((Integer) value).intValue();
		else
			return Integer.parseInt((String) value);
	}

	public double getDouble()
	{
		if (value instanceof Double)
			return ((Double) value).doubleValue();
		else
			return Double.parseDouble((String) value);
	}

	public Buffer getBuffer()
	{
		return (Buffer)value;
	}

	/**
	 * A nested Buffer is cloned, but any other value object is shared between the original and the
	 * copy.
	 */
	public Object clone()
	{
		return new Item(name, type, status, identity, (value instanceof Buffer ? ((Buffer) value).clone() : value), valueSet, unchangedValue);
	}

	/**
	 * XORs the hash codes of the non-null fields. The flags are left out, matching equals.
	 */
	public int hashCode()
	{
		int hash = 0;
		if (name != null)  hash ^= name.hashCode();
		if (type != null)  hash ^= type.hashCode();
		if (status != null)  hash ^= status.hashCode();
		if (identity != null)  hash ^= identity.hashCode();
		if (value != null)  hash ^= value.hashCode();
		return hash;
	}

	/**
	 * Name "A", type "S" and value "x" give "$A:S=x", and a null value gives "$A:S*". A compound
	 * value prints only "=" with no contents.
	 */
	public String toString()
	{
		return ( name == null ? "" : "$" + name )
				+ ( type == null ? "" : ":" + type )
				+ ( status == null ? "" : "/" + status )
				+ ( identity == null ? "" : "/" + identity )
				+ ( value == null ? "*" : "=" + ( isCompound() ? "" : value ) )
				;
	}

	/**
	 * Two items are equal when name, type, status, identity and value are each both null or equal.
	 * Two items whose flags differ can still be equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof Item))
			return false;
		Item x = (Item) obj;
		String xname = x.getName();
		if (name == null && xname != null || name != null && !name.equals(xname))
			return false;
		String xtype = x.getType();
		if (type == null && xtype != null || type != null && !type.equals(xtype))
			return false;
		String xstatus = x.getStatus();
		if (status == null && xstatus != null || status != null && !status.equals(xstatus))
			return false;
		String xidentity = x.getIdentity();
		if (identity == null && xidentity != null || identity != null && !identity.equals(xidentity))
			return false;
		Object xvalue = x.getValue();
		if (value == null && xvalue != null || value != null && !value.equals(xvalue))
			return false;
		return true;
	}	

}
