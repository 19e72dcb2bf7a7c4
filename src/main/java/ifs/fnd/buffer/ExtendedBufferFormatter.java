package ifs.fnd.buffer;

import java.io.IOException;

public class ExtendedBufferFormatter extends BinaryBufferFormatter
{
	static final char ACTION_MARKER	= 0x001C;
	static final char INVALID_VALUE_MARKER = 0x0012;
	static final char COUNT_MARKER = 0x0011;

	protected void parse(ByteArrayTokenReader reader, Buffer into)
		throws BufferFormatException, IOException
	{
		Item           item;
		char           ch = 0;
		
		ch = reader.getDelimiter();
		
		// header
		if (ch == '\u0019')
		{
			into.setHeader(reader.getToken());
			ch = reader.getDelimiter();
		}
		
		while (true)
		{
			// end of buffer
			if (ch == '\u001a')
				break;
			
			// the type of this item alone, without its action, decides whether its value is
			// length-prefixed or raw binary
			String type = null;
			
			// item name
			if (ch == '\u0018')
			{
				item = into.newItem();
				item.setName(reader.getToken());
				ch = reader.getDelimiter();
			}
			else
			{	
				item = into.newItem();
			}	

			// item type
			if (ch == '\u0017')
			{
				setTypeField(item, type = reader.getToken(), true);
				ch = reader.getDelimiter();
			}

			// item status
			if (ch == '\u0016')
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
			if (ch == '\u000e')
			{
				item.setIdentity(reader.getToken());
				ch = reader.getDelimiter();
			}

			if (ch == '\u0010')
			{
				ch = reader.getDelimiter();
			}

			switch (ch)
			{
				case '\u000f': // unchanged value
					item.setUnchangedValueFlag(true);
					into.addItem(item);
					break;
				case INVALID_VALUE_MARKER:
					setStatusField(item, reader.getToken(), StateParts.INV_VALUE);
					into.addItem(item);
					break;
				case COUNT_MARKER:
					setStatusField(item, reader.getToken(), StateParts.COUNT);
					into.addItem(item);
					break;
				case '\u0013': // undefined value
					into.addItem(item);
					break;
				case '\u0014': // null value
					item.setValue(null);
					into.addItem(item);
					break;
				case '\u0015': // simple value
					if ("LPT".equals(type) || "LPA".equals(type))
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
				case '\u001b': // compound value
					Buffer sub = into.newInstance();
					item.setValue(sub);
					into.addItem(item);
					parse(reader, sub);
					break;
				default:
					throw new BufferFormatException("Expecting '*', '=' or '(' but found character code " + (int) ch);
			}
			ch = reader.getDelimiter();
		}
		into.freeze();
		
		return;
	}
	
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
