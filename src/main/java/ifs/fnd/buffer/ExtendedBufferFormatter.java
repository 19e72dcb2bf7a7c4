/*
 * Reads a delimiter-separated token stream into a Buffer. It takes an optional header, then one
 * item after another until the end-of-buffer marker. Each item may carry a name, type, status,
 * action and identity, and these must come in that fixed order. A closing value marker decides
 * what value the item gets. The action is packed into the item's type after '@'. An invalid value
 * and a count are packed into its status after '&' and '#'. A compound value starts a recursive
 * parse into a fresh sub-buffer, which returns at its own end marker.
 */
package ifs.fnd.buffer;

import java.io.IOException;

public class ExtendedBufferFormatter extends BinaryBufferFormatter
{
	/**
	 * These three markers sit beside the standard ones. The action token goes into the type after
	 * '@', and the invalid-value and count tokens go into the status after '&' and '#'.
	 */
	static final char ACTION_MARKER	= 0x001C;
	static final char INVALID_VALUE_MARKER = 0x0012;
	static final char COUNT_MARKER = 0x0011;

	protected void parse(ByteArrayTokenReader reader, Buffer into)
		throws BufferFormatException, IOException
	{
		Item           item;
		// Each optional section consumes its token and then reads the next delimiter. A section
		// that appears out of the fixed order is therefore not seen by its check and falls through
		// to the value switch.
		char           ch = reader.getDelimiter();
		
		// header
		if (ch == StandardBufferFormatter.HEAD_MARKER)
		{
			into.setHeader(reader.getToken());
			ch = reader.getDelimiter();
		}
		
		while (true)
		{
			// end of buffer
			if (ch == StandardBufferFormatter.END_BUFFER_MARKER)
				break;
			
			// the type of this item alone, without its action, decides whether its value is
			// length-prefixed or raw binary
			String type = null;
			
			// item name
			if (ch == StandardBufferFormatter.NAME_MARKER)
			{
				item = into.newItem();
				item.setName(reader.getToken());
				ch = reader.getDelimiter();
			}
			else
			{	
				// An item is created even when no name marker is present, so unnamed items are
				// still added to the buffer.
				item = into.newItem();
			}	

			// item type
			if (ch == StandardBufferFormatter.TYPE_MARKER)
			{
				// The raw type token is kept in the local variable as well, because the value
				// switch below decides how to read a simple value from it.
				setTypeField(item, type = reader.getToken(), true);
				ch = reader.getDelimiter();
			}

			// item status
			if (ch == StandardBufferFormatter.STATUS_MARKER)
			{
				setStatusField(item, reader.getToken(), StateParts.STATUS);
				ch = reader.getDelimiter();
			}

			if (ch == ACTION_MARKER)
			{
				setTypeField(item, reader.getToken(), false);
				ch = reader.getDelimiter();
			}

			// item identity
			if (ch == StandardBufferFormatter.IDENTITY_MARKER)
			{
				item.setIdentity(reader.getToken());
				ch = reader.getDelimiter();
			}

			if (ch == StandardBufferFormatter.CHANGED_VALUE_MARKER)
			{
				// A changed-value marker carries no token. It is only skipped, and the delimiter
				// after it selects the value case.
				ch = reader.getDelimiter();
			}

			switch (ch)
			{
				case StandardBufferFormatter.UNCHANGED_VALUE_MARKER: // unchanged value
					item.setUnchangedValueFlag(true);
					into.addItem(item);
					break;
				// Invalid-value and count markers give the item no value, so its valueSet flag
				// stays false; their token only updates the packed status.
				case INVALID_VALUE_MARKER:
					setStatusField(item, reader.getToken(), StateParts.INV_VALUE);
					into.addItem(item);
					break;
				case COUNT_MARKER:
					setStatusField(item, reader.getToken(), StateParts.COUNT);
					into.addItem(item);
					break;
				case StandardBufferFormatter.NO_VALUE_MARKER: // undefined value
					into.addItem(item);
					break;
				case StandardBufferFormatter.NULL_VALUE_MARKER: // null value
					item.setValue(null);
					into.addItem(item);
					break;
				case StandardBufferFormatter.VALUE_MARKER: // simple value
					// Length-prefixed types are read with getPrefixedToken. A type starting with
					// 'R' is read as a binary token and kept only as a placeholder: a 12-character
					// Base64 token becomes "<Binary data: 12 Base64 characters>".
					if (BufferUtil.LENGTH_PREFIXED_TEXT.equals(type) || BufferUtil.LENGTH_PREFIXED_ALPHA.equals(type))
					{
						String token = reader.getPrefixedToken();
						item.setValue(token);
					}
					else if (type != null && type.length() > 0 && type.charAt(0) == 'R')
					{
						String b64 = reader.getBinaryToken();
						item.setValue("<Binary data: " + b64.length() + " Base64 characters>");
					}
					else
					{
						item.setValue(reader.getToken());
					}
					into.addItem(item);
					break;
				case StandardBufferFormatter.BEGIN_BUFFER_MARKER: // compound value
					// The item is added to the outer buffer before the sub-buffer is filled. The
					// recursive call consumes tokens up to the nested end marker, and the loop
					// then reads the next outer delimiter.
					Buffer sub = into.newInstance();
					item.setValue(sub);
					into.addItem(item);
					parse(reader, sub);
					break;
				default:
					// Any other delimiter ends parsing with this exception, which gives the
					// character as its numeric code.
					throw new BufferFormatException("Expecting '*', '=' or '(' but found character code " + (int) ch);
			}
			ch = reader.getDelimiter();
		}
		// Each buffer, nested ones included, is frozen by its own call once its end marker is
		// reached.
		into.freeze();
	}
	
	/**
	 * Splits the current type at the first '@' and replaces one half. An old value of "S@MOD" with
	 * isType false and value "NEW" gives "S@NEW"; with isType true and value "N" it gives "N@MOD".
	 * A leading '@' drops the type part, and a trailing '@' drops the action part.
	 */
	private void setTypeField(Item item, String value, boolean isType)
	{
		String type = null;
		String action = null;
		String oldValue = item.getType();
		if (oldValue != null)
		{
			int ix = oldValue.indexOf('@');
			type = (ix > 0 ? oldValue.substring(0, ix) : (ix < 0 ? oldValue : null) );
			action = (ix > 0 && ix < (oldValue.length()-1) ? oldValue.substring(ix+1) : null);
		}
		if (isType)
			item.setType(value + (action != null ? "@" + action : "") );
		else
			item.setType((type != null ? type : "") + "@" + value );
	}
	
	private enum StateParts { STATUS, INV_VALUE, COUNT }
	
	/**
	 * Splits the current status at the first '#' to get the count, then splits the part before it
	 * at the first '&' to get the invalid value. It replaces only the chosen part. For "OK&bad#3",
	 * a COUNT of "5" gives "OK&bad#5", and a STATUS of "NEW" gives "NEW&bad#3".
	 */
	private void setStatusField(Item item, String value, StateParts part)
	{
		String status = null;
		String invVal = null;
		String count = null;
		String oldValue = item.getStatus();
		if (oldValue != null)
		{
			int ix1 = oldValue.indexOf('&');
			int ix2 = oldValue.indexOf('#');
			count = (ix2 > 0 && ix2 < (oldValue.length()-1) ? oldValue.substring(ix2+1) : null);
			oldValue = (ix2 > 0 ? oldValue.substring(0, ix2) : oldValue);
			invVal = (ix1 > 0 && ix1 < (oldValue.length()-1) ? oldValue.substring(ix1+1) : null);
			status = (ix1 > 0 ? oldValue.substring(0, ix1) : (ix1 < 0 ? oldValue : null) );
		}
		switch (part)
		{
			case STATUS: status = value; break;
			case INV_VALUE: invVal = value; break;
			case COUNT: count = value; break;
		}
		item.setStatus((status != null ? status : "") + (invVal != null ? "&" + invVal : "") + (count != null ? "#" + count : "") );
	}
}
