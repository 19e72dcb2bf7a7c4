/*
 * Static string helpers: substring replacement (optionally case-insensitive through indexOf),
 * padding, null-tolerant comparisons and lengths, charset conversion, wildcard matching,
 * numbered-placeholder substitution and tokenizing, plus pass-throughs to Util and IoUtil for
 * stack traces, exception display and reading or writing files and streams. replace finds its
 * matches through indexOf, getIntToken builds on getStringToken and toInt, and the padding methods
 * test their input with isEmpty. The class holds no fields, so each method works only on its
 * arguments.
 */
package ifs.fnd.util;

import ifs.fnd.service.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
   Useful string utilities.
 */
public final class Str {

    /**
     * Private so the class, which has only static methods, cannot be instantiated.
     */
    private Str() {
    }

    /**
     * Case-sensitive form of the four-argument replace.
     */
    public static String replace(String str, String substr, String with) {
	return replace(str, substr, with, false);
    }

    /**
     * Replaces every non-overlapping occurrence of substr, scanning left to right; e.g.
     * replace("aaa", "aa", "b") matches at 0, resumes at 2 and returns "ba". A null str or substr
     * gives null, an empty one returns str, and str comes back as the same object when nothing
     * matches.
     */
    public static String replace(String str, String substr, String with, boolean ignoreCase) {
	if (str == null || substr == null)
	    return null;
	if (str.length() == 0 || substr.length() == 0)
	    return str;
	// The builder is created only at the first match, so the no-match path allocates nothing and a
	// null replacement yields null only when something would be replaced.
	StringBuilder buf = null;
	int i = 0;
	int skip = substr.length();
	for (;;) {
	    int j = indexOf(str, substr, i, ignoreCase);
	    if (j < 0)
		break;
	    if (buf == null) {
		if (with == null)
		    return null;
		buf = new StringBuilder(10 + str.length());
	    }
	    buf.append(str.substring(i, j));
	    buf.append(with);
	    // Resuming after the whole match keeps matches from overlapping and stops text inserted
	    // from with from being searched again.
	    i = j + skip;
	}
	if (buf == null)
	    return str;
	else {
	    // Appends the tail after the last match.
	    buf.append(str.substring(i));
	    return buf.toString();
	}
    }

    /**
     * Same null and empty rules as replace, but only the first occurrence is replaced and matching
     * is always case-sensitive; e.g. replaceFirst("a-b-c", "-", "+") gives "a+b-c".
     */
    public static String replaceFirst(String str, String substr, String with) {
	if (str == null || substr == null)
	    return null;
	if (str.length() == 0 || substr.length() == 0)
	    return str;
	int i = 0;
	int j = str.indexOf(substr, i);
	if (j < 0)
	    return str;
	if (with == null)
	    return null;
	StringBuilder buf = new StringBuilder(10 + str.length());
	buf.append(str.substring(i, j));
	buf.append(with);
	buf.append(str.substring(j+substr.length()));
	return buf.toString();
    }

    /**
       Trims trailing spaces and control characters.
     */
    public static String trimLine(String value) {
	if (value == null)
	    return null;
	int i, len = value.length();
	// Walks back while the last char is at or below the space char, which covers tabs, CR and LF;
	// e.g. "ab \r\n" stops at i=2 and yields "ab". Leading whitespace is kept, and the same object
	// is returned when nothing is trimmed.
	for (i=len; i>0 && value.charAt(i-1)<=' '; i--)
	    ;
	return i == len ? value : value.substring(0, i);
    }

    public static String lpad(String str, int length) {
	return lpad(str, length, ' ');
    }

    /**
     * Prepends ch until the result reaches length; e.g. lpad("7", 3, '0') adds two zeros to give
     * "007". A string already at least length long is returned unchanged, never truncated.
     */
    public static String lpad(String str, int length, char ch) {
	if (!isEmpty(str) && str.length() >= length)
	    return str;
	StringBuilder buf = new StringBuilder(length);
	while (buf.length() < length - str.length())
	    buf.append(ch);
	buf.append(str);
	return buf.toString();
    }

    public static String rpad(String str, int length) {
	return rpad(str, length, ' ');
    }

    /**
     * Appends ch after str until the builder reaches length; e.g. rpad("ab", 4, '.') gives "ab..".
     * Longer input is returned as is.
     */
    public static String rpad(String str, int length, char ch) {
	if (!isEmpty(str) && str.length() >= length)
	    return str;
	StringBuilder buf = new StringBuilder(length);
	buf.append(str);
	while (buf.length() < length)
	    buf.append(ch);
	return buf.toString();
    }

    public static String nvl(String str, String insteadOfNull) {
	return (str == null) ? insteadOfNull : str;
    }

    public static boolean isEmpty(String str) {
	// Only null and the zero-length string count as empty; whitespace does not.
	return (str == null || str.equals(""));
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(String left, String right) {
        if (left == null && right == null)
            return true;
        return (left != null && left.equals(right));
    }

    public static int length(String str) {
	return (str == null) ? 0 : str.length();
    }

    /**
     * Counts ch over the half-open range start to end-1; the caller must keep the range inside
     * str, as charAt throws otherwise.
     */
    public static int countChar(String str, int start, int end, char ch) {
	int count = 0;
	for (int i = start; i < end; i++)
	    if (str.charAt(i) == ch)
		count++;
	return count;
    }

    public static int toInt(String str) {
	// Non-numeric text throws NumberFormatException, which getIntToken passes on unchanged.
	return Integer.parseInt(str);
    }

    /**
     * Zero-pads the decimal form on the left to at least digits characters; e.g. value 42 with
     * digits 5 gives "00042", while 123456 with digits 3 stays "123456".
     */
    public static String intToString(int value, int digits) {
	String s = Integer.toString(value);
	int len = s.length();
	return len >= digits ? s : "0000000000000".substring(0, digits-len) + s;
    }

    /**
     * Uses the platform default charset, unlike getUtf8Bytes.
     */
    public static byte[] getBytes(String str) {
	return str.getBytes();
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception is turned into an
     * AssertionError instead of being declared.
     */
    public static byte[] getUtf8Bytes(String str) {
	try {
	    return str.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    // should not happen
	    throw new AssertionError("UTF-8 is not supported!");
	}
    }

    /**
     * Decodes with the platform default charset, so it pairs with getBytes rather than
     * getUtf8Bytes.
     */
    public static String bytesToString(byte[] bytes) {
	return new String(bytes);
    }

    public static String bytesUtf8ToString(byte[] bytes) {
	try {
	    return new String(bytes, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    // should not happen
	    throw new AssertionError("UTF-8 is not supported!");
	}
    }

    /**
     * Decodes only the length bytes starting at offset.
     */
    public static String bytesUtf8ToString(byte[] bytes, int offset, int length) {
	try {
	    return new String(bytes, offset, length, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    // should not happen
	    throw new AssertionError("UTF-8 is not supported!");
	}
    }


    /**
       Returns the first line of text from the message.
     */
    public static String firstLine(String text) {
	// Null or empty text is returned unchanged. StringTokenizer skips leading CR and LF, so
	// "\r\nabc\ndef" yields "abc".
	if (isEmpty(text))
	    return text;
	StringTokenizer st = new StringTokenizer(text, "\r\n");
	return st.nextToken();
    }

    /**
     * Wildcard match of the whole text, case-sensitive: '*' matches any run of chars including
     * none and '?' exactly one; e.g. like("abc", "a*c") is true and like("abc", "a?") is false.
     */
    public static boolean like(String text, String pattern) {
	char matchAny = '*';
	char matchOne = '?';
	boolean wild = false;
	int i = 0;
	int j = 0;
	int textLen = text.length();
	int patternLen = pattern.length();
	while (i < textLen  &&  j < patternLen) {
	    char textChar = text.charAt(i);
	    char patternChar = pattern.charAt(j);
	    // After a '*', each text position whose char fits the next pattern char is tried by
	    // matching the rest of text and pattern recursively; if that fails the star absorbs one
	    // more char.
	    if (wild) {
		if ((textChar == patternChar  ||  patternChar == matchOne)  &&  like(text.substring(i+1), pattern.substring(j+1)))
		    return true;
		else
		    i++;
	    }
	    else if (patternChar == matchAny) {
		// Consecutive stars collapse into one, leaving j on the first char the star must be
		// followed by.
		while (j < patternLen  &&  pattern.charAt(j) == matchAny)
		    j++;
		wild = true;
	    }
	    else if (patternChar == matchOne || textChar == patternChar) {
		i++;
		j++;
	    }
	    else {
		return false;
	    }
	}
	// Text used up: the match holds only if what is left of the pattern is all stars, e.g. "ab"
	// against "ab**".
	if (i == textLen) {
	    while (j < patternLen  &&  pattern.charAt(j) == matchAny)
		j++;
	    return (j == patternLen);
	}
        else {
	    // Pattern used up with text left over; true only when the pattern ended in a star that can
	    // take the rest.
	    return wild;
        }
    }

    /**
     * Placeholders without a matching argument are kept as written.
     */
    public static String formatMessage(String message, Object... args) {
        return formatMessage(message, false, args);
    }

    /**
     * Replaces &1 to &9 with args[0] to args[8]; e.g. "Row &1 of &2" with 3 and 10 gives "Row 3 of
     * 10". A byte[] argument is decoded with the platform charset and other objects use their
     * string form, so a null argument prints as "null". Null args or an empty message returns
     * message unchanged.
     */
    public static String formatMessage(String message, boolean removeUnused, Object... args) {
	if (args == null || isEmpty(message))
	    return message;
        StringBuilder buf = new StringBuilder();
        int len = message.length();
        for (int i=0; i<len; i++) {
	    char ch = message.charAt(i);
	    // Only an '&' followed by a digit is a placeholder; a lone or trailing '&' is copied as
	    // is.
	    if (ch == '&' && i < len-1 && Character.isDigit(message.charAt(i+1))) {
		int ix;
                ch = message.charAt(++i);
                // Digit 0 and digits beyond args.length are not substituted: with removeUnused
                // they are dropped, otherwise copied back as '&' and the digit. Only one digit is
                // read, so "&12" is argument one followed by '2'.
                if (ch>'0' && ch<='9' && (ix = ch-'1')<args.length) {
                    Object obj = args[ix];
                    if (obj instanceof byte[])
                        obj = new String((byte[])obj);
                    buf.append(obj);
                }
                else if (!removeUnused) {
                    buf.append('&');
                    buf.append(ch);
                }
            }
            else
                buf.append(ch);
        }
        return buf.toString();
    }


    /**
       Returns token number tokenNr (starting at 1) of the text
       split by the given delimiter characters.
     */
    public static String getStringToken(String text, int tokenNr, String delimiters) throws IOException {
        // Adjacent delimiters count as one and leading ones are skipped, so token 2 of "a,,b"
        // split on "," is "b". A tokenNr below 1 or past the last token ends in the IOException.
        StringTokenizer tok = new StringTokenizer(text, delimiters);
        for (int i=1; i<=tokenNr && tok.hasMoreTokens(); i++) {
            String atom = tok.nextToken();
            if (i == tokenNr)
                return atom;
        }
        throw new IOException("Missing token nr "+tokenNr+" in '"+text+"'");
    }

    /**
       Returns token number tokenNr (starting at 1) of the text
       split by the given delimiter characters, converted to int.
     */
    public static int getIntToken(String text, int tokenNr, String delimiters) throws IOException {
        // A token that is not a decimal int raises NumberFormatException, not IOException.
        return toInt(getStringToken(text, tokenNr, delimiters));
    }

    /**
     * Unlike StringTokenizer, keeps empty fields: "a,,b" on "," gives ["a", "", "b"] and "a,"
     * gives ["a", ""]. Null or empty input returns null, not an empty array.
     */
    public static String[] split(String str, String delimChars)
    {
	String tmp = null;
	if ( str==null || str.length()==0)
	    return null;
	// Delimiters come back as tokens so empty fields between them can be seen; countTokens()+1
	// bounds the number of fields and the array is trimmed afterwards.
	StringTokenizer st = new StringTokenizer(str, delimChars, true);
        String[] arr = new String[st.countTokens()+1];
	int i=0;
	while (st.hasMoreTokens()) {
	    tmp = st.nextToken();
	    // A value token also consumes the delimiter after it; a delimiter met here means the field
	    // before it was empty.
	    if (!delimChars.contains(tmp)) {
                arr[i] = tmp;
		if (st.hasMoreTokens())
		    tmp = st.nextToken();
            }
	    else {
		arr[i] = "";
	    }
	    i++;
	}
	// A trailing delimiter leaves one last empty field.
	if (delimChars.contains(tmp)) {
	    arr[i++] = "";
	}
	// Copies into an array of exactly i fields.
	if (i < arr.length) {
	    String[] newarr = new String[i];
	    System.arraycopy(arr, 0, newarr, 0, i);
	    return newarr;
	}
        return arr;
    }

    /**
     * The case-insensitive branch tries regionMatches at each start from fromIndex; near the end
     * fewer than sublen chars remain, those calls fail, and -1 results.
     */
    public static int indexOf(String str, String substr, int fromIndex, boolean ignoreCase) {
	if (!ignoreCase)
	    return str.indexOf(substr, fromIndex);
	else {
	    int len = str.length();
	    int sublen = substr.length();
	    for (int i=fromIndex; i<len; i++)
		if (str.regionMatches(ignoreCase, i, substr, 0, sublen))
		    return i;
	    return -1;
	}
    }


    /**
       Returns the stack trace of the given throwable as a string.
     */
    public static String getStackTrace(Throwable t) {
        return Util.getStackTrace(t);
    }

    public static void showException(Throwable ex) {
        Util.showException(ex);
    }


    /**
       @see IoUtil.readFile(String)
     */
    public static String readFile(String filename) throws IOException {
	return IoUtil.readFile(filename);
    }


    /**
       @see IoUtil.readFile(String, String)
     */
    public static String readFile(String filename, String encoding) throws IOException {
	return IoUtil.readFile(filename, encoding);
    }


    /**
       @see IoUtil.readStream(InputStream)
     */
    public static String readStream(InputStream stream) throws IOException {
	return IoUtil.readStream(stream);
    }


    /**
       @see IoUtil.readStream(Reader)
     */
    public static String readStream(Reader stream) throws IOException {
	return IoUtil.readStream(stream);
    }


    /**
       @see IoUtil.readMessage(InputStream, String)
     */
    public static String readMessage(InputStream stream, String endOfMsg) throws IOException {
	return IoUtil.readMessage(stream, endOfMsg);
    }


    /**
       @see IoUtil.readMessage(InputStream, String)
     */
    public static String readMessage(InputStream stream) throws IOException {
        // Uses "." as the end-of-message marker.
        return IoUtil.readMessage(stream, ".");
    }


    /**
       @see IoUtil.writeFileCrLf(String, String)
     */
    public static void writeFile(String filename, String text) throws IOException {
        IoUtil.writeFileCrLf(filename, text);
    }
}
