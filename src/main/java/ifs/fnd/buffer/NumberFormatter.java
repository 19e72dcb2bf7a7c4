/*
 * Formats and parses numbers with a DecimalFormat built from a language, a type id and an optional
 * mask. init rejects non-numeric type ids and applies the mask. It then counts fraction digits
 * from the resulting pattern, and the rounding fields and the overflow check are derived from that
 * count. parse first checks the integer digits against a limit and may drop the fraction. It then
 * demands that the whole text is consumed and turns Double results into BigDecimal values scaled
 * to the pattern's fraction digits. Both format and parse run inside trace events.
 */
package ifs.fnd.buffer;

import ifs.fnd.service.FndException;
import ifs.fnd.service.TraceEvent;
import ifs.fnd.service.TraceEventType;
import ifs.fnd.util.Str;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats and parses numbers for the type ids NUMBER, INTEGER and MONEY only, with at most 17
 * significant digits in all.
 */
public final class NumberFormatter extends DataFormatter
{
	// Static constants
	private static TraceEventType formatEventType =
		new TraceEventType("NumberFormatter.format");

	private static TraceEventType parseEventType =
		new TraceEventType("NumberFormatter.parse");

	private static final int MAX_DIGITS = 17;
	private static final int MAX_INT_DIGITS = 17;

	private int typeId;
	private DecimalFormat numberFormatter;
	private char decimalSeparator;
	/**
	 * With pattern "#0.000", fractionDigits is 3, roundFactor is 1000 and roundDelta is 0.0005.
	 * maxDouble is 10 to the power 17 - 3, that is 10^14.
	 */
	private double roundDelta;
	private double roundFactor;
	private double maxDouble;
	private int fractionDigits;

	/**
	 * Set once by the static block, which formats 0.0009 with pattern "#0.000" and records whether
	 * the text ends in "0".
	 */
	private static boolean performRounding;

	static
	{
		try
		{
			NumberFormatter fmt = new NumberFormatter(NUMBER, "#0.000");
			String txt = fmt.format(0.0009);
			performRounding = txt.endsWith("0");
		}
		catch (FndException any)
		{
			// A failure while building the probe formatter is rethrown unchecked, so class
			// initialization fails.
			throw new RuntimeException("Cannot initialize NumberFormatter: " + any.fillInStackTrace());
		}

	}

	/**
	 * TYPE defaults to "NUMBER", and MASK and LANGUAGE default to null, which keeps the default
	 * pattern and locale.
	 */
	public NumberFormatter(Buffer params) throws FndException
	{
		// Defaults
		String typeName = params.getString("TYPE", "NUMBER");
		typeId = DataFormatter.getTypeId(typeName);
		String mask = params.getString("MASK", null);
		String language = params.getString("LANGUAGE", null);

		init(language, typeId, mask);
	}

	public NumberFormatter(int typeId, String mask) throws FndException
	{
		init(null, typeId, mask);
	}

	public NumberFormatter(String language, int typeId, String mask) throws FndException
	{
		init(language, typeId, mask);
	}

	public NumberFormatter() throws FndException
	{
		init(null, NUMBER, null);
	}

	private void init(String language, int typeId, String mask) throws FndException
	{
		// only the numeric type ids are accepted
		switch (typeId)
		{
			case NUMBER:
			case INTEGER:
			case MONEY:
				break;
			default:
				throw new FndException("FNDNUMTYP: Invalid Type Id '&1' for NumberFormatter.", getTypeName(typeId));
		}
		this.typeId = typeId;
		// Without a language the default locale's DecimalFormat is used. Otherwise the locale's
		// number instance is cast to DecimalFormat.
		if (language == null)
			this.numberFormatter = new DecimalFormat();
		else
			this.numberFormatter =
				(DecimalFormat)NumberFormat.getNumberInstance(new Locale(language, "", ""));

		if (!Str.isEmpty(mask))
			numberFormatter.applyPattern(mask);
		numberFormatter.setGroupingUsed(true);

		// INTEGER parses integers only
		if (typeId == INTEGER)
			numberFormatter.setParseIntegerOnly(true);
			
		// The separator is read after the pattern is applied, and fixOverflow uses it to find
		// where the integer part of the input ends.
		decimalSeparator = numberFormatter.getDecimalFormatSymbols().getDecimalSeparator();
		
		String pattern = numberFormatter.toPattern();
		// Counting from the final pattern means a missing mask still yields the fraction digits of
		// the locale's default pattern.
		fractionDigits = countFractionDigits(pattern);
		roundFactor = Math.pow(10.0, fractionDigits);
		roundDelta = 0.5 / roundFactor;
		maxDouble = Math.pow(10.0, MAX_DIGITS - fractionDigits);
	}

	public double getRoundingDelta()
	{
		return roundDelta;
	}

	/**
	 * Counts every '#' and '0' after the first '.'. For example, "#,##0.00#" gives 3, and a
	 * pattern without '.' gives 0.
	 */
	private int countFractionDigits(String pattern)
	{
		int i = pattern.indexOf('.');
		if (i < 0)
			return 0;
		int len = pattern.length();
		int count = 0;
		i++;
		while (i < len)
		{
			switch (pattern.charAt(i))
			{
				case '#':
				case '0':
					count++;
					break;
			}
			i++;
		}
		return count;
	}

	/**
	 * Counts only digit characters before the decimal separator, so signs and grouping separators
	 * are ignored. More than 17 integer digits throws. If the integer digits plus the pattern's
	 * fraction digits exceed 17, the separator and fraction are dropped: with three fraction
	 * digits, "123456789012345.6" has 15 + 3 = 18 and becomes "123456789012345".
	 */
	private String fixOverflow(String text) throws FndException
	{
		int sep = text.indexOf(decimalSeparator);
		if (sep < 0)
			sep = text.length();
		int intDigits = 0;
		for (int i = 0; i < sep; i++)
		{
			switch (text.charAt(i))
			{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					intDigits++;
					break;
			}			
		}
		if (intDigits > MAX_INT_DIGITS)
			throw new FndException("FNDBIGNUM: &1 is a too big number. There can only be &2 integer digits.", 
				text, String.valueOf(MAX_INT_DIGITS));
				
		return (intDigits + fractionDigits > MAX_DIGITS ? text.substring(0, sep) : text);
	}

	public void setDecimalSeparator(char separator)
	{
		// getDecimalFormatSymbols returns a copy, so the changed symbols must be set back. The
		// cached separator is also updated so that fixOverflow splits on the new character.
		DecimalFormatSymbols s = numberFormatter.getDecimalFormatSymbols();
		s.setDecimalSeparator(separator);
		numberFormatter.setDecimalFormatSymbols(s);
		decimalSeparator = separator;
	}

	/* (non-Javadoc)
	 * @see ifs.fnd.buffer.DataFormatter#getTypeId()
	 */
	public int getTypeId()
	{
		return typeId;
	}

	/* (non-Javadoc)
	 * @see ifs.fnd.buffer.DataFormatter#format(java.lang.Object)
	 */
	public String format(Object value)
	{
		TraceEvent formatEvent = formatEventType.begin();
		try
		{
			// A null value gives null. DecimalFormat.format(Object) throws
			// IllegalArgumentException for a value that is not a Number.
			return (value == null ? null : numberFormatter.format(value));
		}
		finally
		{
			formatEvent.end();
		}
	}

	/* (non-Javadoc)
	 * @see ifs.fnd.buffer.DataFormatter#parse(java.lang.String)
	 */
	public Object parse(String text) throws FndException
	{
		// Null or empty text returns null before any trace event begins.
		if (Str.isEmpty(text)) return null;
		TraceEvent parseEvent = parseEventType.begin();
		try
		{
			ParsePosition pos;
			Object obj;

			try
			{
				text = fixOverflow(text);
				pos = new ParsePosition(0);
				// A failed parse leaves the position at 0, and a partial one stops early, as
				// "12abc" does at index 2. Either way the check below rejects the text.
				obj = numberFormatter.parse(text, pos);
				if (pos.getIndex() < text.length())
					throw new ParseException("Unconsumed data in '" + text + "'", pos.getIndex());
			}
			catch (ParseException x)
			{
				// The message shows the text after fixOverflow, which may already have lost its
				// fraction.
				throw new FndException("FNDPARSESTR: Invalid value for number '&1'", text).addCaughtException(x);
			}
			
			// Whole values come back from DecimalFormat as Long and are returned unchanged. A
			// Double is rounded HALF_UP to the pattern's fraction digits, so "1.2345" with three
			// digits gives BigDecimal 1.235.
			if (obj instanceof Double)
			{
				BigDecimal bd = new BigDecimal(obj.toString());
				bd = bd.setScale(fractionDigits, RoundingMode.HALF_UP);
				obj = bd;
			}
			return obj;
		}
		finally
		{
			parseEvent.end();
		}
	}

	public void setGroupingSeparator(char c)
	{
		DecimalFormatSymbols s = numberFormatter.getDecimalFormatSymbols();
		s.setGroupingSeparator(c);
		numberFormatter.setDecimalFormatSymbols(s);
	}
	
	/**
	 * Skips init, so clone can fill every field itself without validating or rebuilding the
	 * format.
	 */
	private NumberFormatter(boolean dummy) { } // Use this to prevent custom constructor invocation
		
	public Object clone()
	{
		NumberFormatter f = new NumberFormatter(true);
		// The DecimalFormat is cloned, so separator changes made on the copy do not reach the
		// original.
		f.numberFormatter = (DecimalFormat)numberFormatter.clone();
		f.typeId = typeId;
		f.decimalSeparator = decimalSeparator;
		f.roundDelta = roundDelta;
		f.roundFactor = roundFactor;
		f.maxDouble = maxDouble;
		f.fractionDigits = fractionDigits;
		
		return f;
	}

}
