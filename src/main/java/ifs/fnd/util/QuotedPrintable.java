/*
 * Converts a string to a quoted-printable style form by replacing each character whose code is in
 * the range 0x80 to 0xFE with an equals sign followed by its code as two uppercase hexadecimal
 * digits. The class holds no state and offers only the static encode method, which walks the input
 * once and builds the result in a StringBuilder. No line length limit or soft line breaks are
 * applied. Characters outside that range pass through as they are, including the equals sign
 * itself, 0xFF and characters above 0xFF.
 */
package ifs.fnd.util;

/**
 *   This class deals with quoted printable stuff.
 */
public final class QuotedPrintable
{
	/**
	 * Private so the class cannot be instantiated; encode is called statically.
	 */
	private QuotedPrintable()
	{
	}

	/* Encodes the characters 0x80-0xFE of a string in QuotedPrintable format;
     * all other characters are copied unchanged. */
	public static String encode( String aData )
	{
        int i;
		// A null aData fails here with a NullPointerException from length(); an empty string skips
		// the loop and returns an empty string.
		final int len = aData.length();
		// The capacity is only a starting size: every encoded character adds two extra characters,
		// so input with more than 25 such characters makes the builder grow past len+50, which
		// StringBuilder handles by itself.
		final StringBuilder buf = new StringBuilder( len+50 );
		char ch;

		for ( i=0 ; i < len ; i++ )
		{
			// Characters are read one UTF-16 code unit at a time, so a surrogate pair is handled
			// as two separate units, and both fall to the default branch because their codes are
			// above 0xFE.
			ch = aData.charAt( i );

			// The switch maps each code to its escape through a fixed case; for example the string
			// "caf" followed by the character 0xE9 becomes "caf=E9", and 0xA0 becomes "=A0".
			switch (ch)
			{
				// The lowest escaped code; 0x7F and everything below it go to the default branch
				// unchanged.
				case 0x80 :
					buf.append( "=80" );
					break;

				case 0x81 :
					buf.append( "=81" );
					break;

				case 0x82 :
					buf.append( "=82" );
					break;

				case 0x83 :
					buf.append( "=83" );
					break;

				case 0x84 :
					buf.append( "=84" );
					break;

				case 0x85 :
					buf.append( "=85" );
					break;

				case 0x86 :
					buf.append( "=86" );
					break;

				case 0x87 :
					buf.append( "=87" );
					break;

				case 0x88 :
					buf.append( "=88" );
					break;

				case 0x89 :
					buf.append( "=89" );
					break;

				// Hex letters in the escape are uppercase: the code 0x8a gives "=8A", not "=8a".
				case 0x8a :
					buf.append( "=8A" );
					break;

				case 0x8b :
					buf.append( "=8B" );
					break;

				case 0x8c :
					buf.append( "=8C" );
					break;

				case 0x8d :
					buf.append( "=8D" );
					break;

				case 0x8e :
					buf.append( "=8E" );
					break;

				case 0x8f :
					buf.append( "=8F" );
					break;

				case 0x90 :
					buf.append( "=90" );
					break;

				case 0x91 :
					buf.append( "=91" );
					break;

				case 0x92 :
					buf.append( "=92" );
					break;

				case 0x93 :
					buf.append( "=93" );
					break;

				case 0x94 :
					buf.append( "=94" );
					break;

				case 0x95 :
					buf.append( "=95" );
					break;

				case 0x96 :
					buf.append( "=96" );
					break;

				case 0x97 :
					buf.append( "=97" );
					break;

				case 0x98 :
					buf.append( "=98" );
					break;

				case 0x99 :
					buf.append( "=99" );
					break;

				case 0x9a :
					buf.append( "=9A" );
					break;

				case 0x9b :
					buf.append( "=9B" );
					break;

				case 0x9c :
					buf.append( "=9C" );
					break;

				case 0x9d :
					buf.append( "=9D" );
					break;

				case 0x9e :
					buf.append( "=9E" );
					break;

				case 0x9f :
					buf.append( "=9F" );
					break;

				case 0xa0 :
					buf.append( "=A0" );
					break;

				case 0xa1 :
					buf.append( "=A1" );
					break;

				case 0xa2 :
					buf.append( "=A2" );
					break;

				case 0xa3 :
					buf.append( "=A3" );
					break;

				case 0xa4 :
					buf.append( "=A4" );
					break;

				case 0xa5 :
					buf.append( "=A5" );
					break;

				case 0xa6 :
					buf.append( "=A6" );
					break;

				case 0xa7 :
					buf.append( "=A7" );
					break;

				case 0xa8 :
					buf.append( "=A8" );
					break;

				case 0xa9 :
					buf.append( "=A9" );
					break;

				case 0xaa :
					buf.append( "=AA" );
					break;

				case 0xab :
					buf.append( "=AB" );
					break;

				case 0xac :
					buf.append( "=AC" );
					break;

				case 0xad :
					buf.append( "=AD" );
					break;

				case 0xae :
					buf.append( "=AE" );
					break;

				case 0xaf :
					buf.append( "=AF" );
					break;

				case 0xb0 :
					buf.append( "=B0" );
					break;

				case 0xb1 :
					buf.append( "=B1" );
					break;

				case 0xb2 :
					buf.append( "=B2" );
					break;

				case 0xb3 :
					buf.append( "=B3" );
					break;

				case 0xb4 :
					buf.append( "=B4" );
					break;

				case 0xb5 :
					buf.append( "=B5" );
					break;

				case 0xb6 :
					buf.append( "=B6" );
					break;

				case 0xb7 :
					buf.append( "=B7" );
					break;

				case 0xb8 :
					buf.append( "=B8" );
					break;

				case 0xb9 :
					buf.append( "=B9" );
					break;

				case 0xba :
					buf.append( "=BA" );
					break;

				case 0xbb :
					buf.append( "=BB" );
					break;

				case 0xbc :
					buf.append( "=BC" );
					break;

				case 0xbd :
					buf.append( "=BD" );
					break;

				case 0xbe :
					buf.append( "=BE" );
					break;

				case 0xbf :
					buf.append( "=BF" );
					break;

				case 0xc0 :
					buf.append( "=C0" );
					break;

				case 0xc1 :
					buf.append( "=C1" );
					break;

				case 0xc2 :
					buf.append( "=C2" );
					break;

				case 0xc3 :
					buf.append( "=C3" );
					break;

				case 0xc4 :
					buf.append( "=C4" );
					break;

				case 0xc5 :
					buf.append( "=C5" );
					break;

				case 0xc6 :
					buf.append( "=C6" );
					break;

				case 0xc7 :
					buf.append( "=C7" );
					break;

				case 0xc8 :
					buf.append( "=C8" );
					break;

				case 0xc9 :
					buf.append( "=C9" );
					break;

				case 0xca :
					buf.append( "=CA" );
					break;

				case 0xcb :
					buf.append( "=CB" );
					break;

				case 0xcc :
					buf.append( "=CC" );
					break;

				case 0xcd :
					buf.append( "=CD" );
					break;

				case 0xce :
					buf.append( "=CE" );
					break;

				case 0xcf :
					buf.append( "=CF" );
					break;

				case 0xd0 :
					buf.append( "=D0" );
					break;

				case 0xd1 :
					buf.append( "=D1" );
					break;

				case 0xd2 :
					buf.append( "=D2" );
					break;

				case 0xd3 :
					buf.append( "=D3" );
					break;

				case 0xd4 :
					buf.append( "=D4" );
					break;

				case 0xd5 :
					buf.append( "=D5" );
					break;

				case 0xd6 :
					buf.append( "=D6" );
					break;

				case 0xd7 :
					buf.append( "=D7" );
					break;

				case 0xd8 :
					buf.append( "=D8" );
					break;

				case 0xd9 :
					buf.append( "=D9" );
					break;

				case 0xda :
					buf.append( "=DA" );
					break;

				case 0xdb :
					buf.append( "=DB" );
					break;

				case 0xdc :
					buf.append( "=DC" );
					break;

				case 0xdd :
					buf.append( "=DD" );
					break;

				case 0xde :
					buf.append( "=DE" );
					break;

				case 0xdf :
					buf.append( "=DF" );
					break;

				case 0xe0 :
					buf.append( "=E0" );
					break;

				case 0xe1 :
					buf.append( "=E1" );
					break;

				case 0xe2 :
					buf.append( "=E2" );
					break;

				case 0xe3 :
					buf.append( "=E3" );
					break;

				case 0xe4 :
					buf.append( "=E4" );
					break;

				case 0xe5 :
					buf.append( "=E5" );
					break;

				case 0xe6 :
					buf.append( "=E6" );
					break;

				case 0xe7 :
					buf.append( "=E7" );
					break;

				case 0xe8 :
					buf.append( "=E8" );
					break;

				case 0xe9 :
					buf.append( "=E9" );
					break;

				case 0xea :
					buf.append( "=EA" );
					break;

				case 0xeb :
					buf.append( "=EB" );
					break;

				case 0xec :
					buf.append( "=EC" );
					break;

				case 0xed :
					buf.append( "=ED" );
					break;

				case 0xee :
					buf.append( "=EE" );
					break;

				case 0xef :
					buf.append( "=EF" );
					break;

				case 0xf0 :
					buf.append( "=F0" );
					break;

				case 0xf1 :
					buf.append( "=F1" );
					break;

				case 0xf2 :
					buf.append( "=F2" );
					break;

				case 0xf3 :
					buf.append( "=F3" );
					break;

				case 0xf4 :
					buf.append( "=F4" );
					break;

				case 0xf5 :
					buf.append( "=F5" );
					break;

				case 0xf6 :
					buf.append( "=F6" );
					break;

				case 0xf7 :
					buf.append( "=F7" );
					break;

				case 0xf8 :
					buf.append( "=F8" );
					break;

				case 0xf9 :
					buf.append( "=F9" );
					break;

				case 0xfa :
					buf.append( "=FA" );
					break;

				case 0xfb :
					buf.append( "=FB" );
					break;

				case 0xfc :
					buf.append( "=FC" );
					break;

				case 0xfd :
					buf.append( "=FD" );
					break;

				// The highest escaped code; 0xFF has no case and is copied unchanged by the
				// default branch.
				case 0xfe :
					buf.append( "=FE" );
					break;

				// Reached for every code below 0x80 or above 0xFE, including the equals sign 0x3D,
				// so an equals sign in the input appears in the output exactly as written.
				default :
                    // Appending the char itself keeps it as one output character, so a string with
                    // no codes in 0x80 to 0xFE comes back equal to the input.
                    buf.append( ch );
                    break;
			}
		}
		// No trailing line break is added, and characters that were not escaped keep their
		// original order and position relative to the escapes.
		return buf.toString();
	}
}
