/*
 * Orders row items whose values are Buffers by one named key item inside each row. Empty keys
 * always sort last. The first letter of the key item's type picks how both key strings are parsed
 * through a ServerFormatter, and the Collator is used for strings. The ascending flag flips only
 * the key comparison. Ties, and rows where both keys are empty, fall back on an original position
 * stored as each row's last item. The key's position is cached across calls on the assumption that
 * rows share a layout.
 */
package ifs.fnd.buffer;

import ifs.fnd.service.FndException;
import ifs.fnd.util.Str;

import java.text.Collator;
import java.util.Date;
import java.util.Locale;

public class RowComparator implements ItemComparator
{
	private ServerFormatter keyformatter;
	private String keyname;
	/**
	 * Index of the key in the most recently searched row. It starts at -1 and is replaced whenever
	 * the cached position does not hold the named key.
	 */
	private int keypos;
	private Collator collator;
	private boolean ascending;
	
	protected RowComparator()
	{
	}

	public RowComparator(ServerFormatter keyFormatter, String keyName, boolean ascending)
		throws Exception
	{
		this(keyFormatter, keyName, ascending, null);
	}

	public RowComparator(ServerFormatter keyFormatter, String keyName, boolean ascending, String language)
		throws Exception
	{
		if (Str.isEmpty(keyName))
			throw new Exception("Cannot create RowComparator on an empty key");
		keyformatter = keyFormatter;
		this.keyname = keyName;
		keypos = -1;
		if (language != null)
			this.collator = Collator.getInstance(new Locale(language, "", ""));
		else
			this.collator = Collator.getInstance();
		this.ascending = ascending;
	}
	
	/**
	 * Empty and null key strings count as missing. If only the first key is missing the result is
	 * 1, and if only the second is missing it is -1, whatever the sort direction.
	 */
	public int compare(Item i1, Item i2) throws Exception
	{
		Buffer buf1 = i1.getBuffer();
		Buffer buf2 = i2.getBuffer();
		Item k1 = findKey(buf1);
		Item k2 = findKey(buf2);
		
		String v1 = k1.getString();
		if (Str.isEmpty(v1))
			v1 = null;
		String v2 = k2.getString();
		if (Str.isEmpty(v2))
			v2 = null;
		// empty keys are placed last regardless of the sort direction
		if (v1 != null || v2 != null)
		{
			if (v1 == null)
				return 1;
			else if (v2 == null) 
				return -1;
		}
		else
		{
			return compareOrgPositions(i1, i2);
		}

		// A missing type counts as 'S'. Keys whose types start with different letters cannot be
		// ordered and throw.
		char t1 = Str.nvl(k1.getType(), "S").charAt(0);
		char t2 = Str.nvl(k2.getType(), "S").charAt(0);
		if (t1 != t2)
			throw new Exception("Incompatible type of key items: " + t1 + " and " + t2);
			
		int r = compareNonNulls(t1, v1, v2);
		// A descending sort negates only the key result. Equal keys still fall back on original
		// positions in ascending order.
		if (r != 0)
			return (ascending ? r : -r);
		else
			return compareOrgPositions(i1, i2);
	}

	private int compareNonNulls(char t1, String v1, String v2) throws Exception
	{
		int r = 0;
		switch (t1)
		{
			case 'N': // Numeric type
			{
				// ServerFormatter gives a Long for text without '.' and a Double otherwise. The
				// equals check or the double comparison then treats 5 and 5.0 as a tie.
				Number n1 = (Number)keyformatter.parse(v1, DataFormatter.NUMBER);
				Number n2 = (Number)keyformatter.parse(v2, DataFormatter.NUMBER);
				// Numerically equal values tie, also a Long 5 and a Double 5.0; otherwise the double
				// values decide.
				if (!n1.equals(n2) && n1.doubleValue() != n2.doubleValue())
					r = (n1.doubleValue() < n2.doubleValue() ? -1 : 1);
				break;
			}			
			case 'D': // Date type
			{
				Date d1 = (Date)keyformatter.parse(v1, DataFormatter.DATETIME);
				Date d2 = (Date)keyformatter.parse(v2, DataFormatter.DATETIME);
				if (!d1.equals(d2))
					r = (d1.before(d2) ? -1 : 1);
				break;
			}
			case 'B': // boolean type
			{
				Boolean b1 = (Boolean)keyformatter.parse(v1, DataFormatter.BOOLEAN);
				Boolean b2 = (Boolean)keyformatter.parse(v2, DataFormatter.BOOLEAN);
				if (!b1.equals(b2))
					r = (b2.booleanValue() ? -1 : 1);
				break;
			}
			case 'S': // string type
			{
				String s1 = (String)keyformatter.parse(v1, DataFormatter.STRING);
				String s2 = (String)keyformatter.parse(v2, DataFormatter.STRING);
				// The Collator uses the language given to the constructor, or the default locale
				// when none was given.
				r = collator.compare(s1, s2);
				break;
			}
			default:
			{
				throw new Exception("Invalid type marker: " + t1);
			}
		}
		return r;
	}
	
	// the last item of each row buffer holds the row's original position
	private int compareOrgPositions(Item i1, Item i2)
	{
		Buffer b1 = i1.getBuffer();
		Buffer b2 = i2.getBuffer();
		// The result is the difference of the two positions, so positions 3 and 7 give -4 and the
		// earlier row comes first.
		return b1.getInt(b1.countItems()-1) - b2.getInt(b2.countItems()-1);
	}

	private Item findKey(Buffer buf) throws FndException
	{
		// The cached position is tried first. When the item there is missing or named differently,
		// the key is looked up by name and its position is cached for the next row.
		Item keyitem = buf.getItem(keypos);
		if (keyitem != null && keyname.equals(keyitem.getName()))
			return keyitem;
		keypos = buf.getItemPosition(keyname);
		if (keypos < 0)
			throw new FndException("Key " + keyname + " not found in buffer " + buf);
		return buf.getItem(keypos);
	}

}
