package ifs.fnd.buffer;

/**
 * A memory buffer to be used as a character stream.
 * */
public final class AutoString implements Cloneable
{

   /** The buffer itself */
   private char[] value;

   /** Number of characters in the buffer */
   private int length;

   /**
    * Constructs a new string buffer with the given initial capacity.
    * */
   public AutoString( int initialSize )
   {
      // A capacity of zero is allowed. Doubling zero gives zero, so reallocate then grows to
      // exactly the size needed. A negative capacity throws NegativeArraySizeException.
      value = new char[initialSize];
      length = 0;
   }


   /**
    * Constructs a string buffer with default startup size (256) and
    * will grow automatically when required.
    * */
   public AutoString()
   {
      this( 256 );
   }


   /**
    * Appends a string to the buffer (possibly null).
    * */
   public void append( final String str )
   {
      // A null string adds nothing. This differs from StringBuilder, which writes "null".
      if( str == null )
         return;
      final int len = str.length();
      // Grows the buffer before getChars, because getChars writes straight into the array and must
      // not run past its end.
      if( length + len > value.length )
         reallocate( length + len );
      str.getChars( 0, len, value, length );
      length += len;
   }


   /**
    * Appends several strings to the buffer (possibly nulls).
    * */
   public void append( final String str1, final String str2 )
   {
      append( str1 );
      append( str2 );
   }


   /**
    * Appends several strings to the buffer (possibly nulls).
    * */
   public void append( final String str1, final String str2, final String str3 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
   }


   /**
    * Appends several strings to the buffer (possibly nulls).
    * */
   public void append( final String str1,
                       final String str2,
                       final String str3,
                       final String str4 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
      append( str4 );
   }


   /**
    * Appends several strings to the buffer (possibly nulls).
    * */
   public void append( final String str1,
                       final String str2,
                       final String str3,
                       final String str4,
                       final String str5 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
      append( str4 );
      append( str5 );
   }


   /**
    * Appends the given number of characters to the buffer.
    *
    * @param cbuf Array to copy the partial char data from
    * @param off Offset into cbuf where copy starts
    * @param len Number of characters to copy
    */
   public void append( char[] cbuf, int off, int len )
   {
      // When len is zero nothing is copied and the buffer is never grown.
      if( len == 0 )
         return;
      if( length + len > value.length )
         reallocate( length + len );
      System.arraycopy( cbuf, off, value, length, len );
      length += len;
   }


   /**
    * Appends the given AutoString to this one.
    */
   public void append( AutoString buf )
   {
      // Copies only the first buf.length characters. Spare capacity in the source array is never
      // read.
      append( buf.value, 0, buf.length );
   }


   /**
    * Appends the given character to the buffer.
    * */
   public void append( char ch )
   {
      if( length + 1 > value.length )
         reallocate( length + 1 );

      value[length++] = ch;
   }


   /**
    * Appends the decimal representation of the given integer to the buffer.
    * */
   public void appendInt( int i )
   {
      // Reserves 12 characters up front, enough for the longest int text ("-2147483648" is 11).
      // The digit loop below can then write without any bounds checks.
      if( length + 12 > value.length )
         reallocate( length + 12 );

      //The smallest int cannot be negated
      if( i == Integer.MIN_VALUE )
      {
         // Negating MIN_VALUE overflows back to MIN_VALUE. The digit loop would then see a
         // negative remainder and write wrong characters, so this value is written as a literal.
         append( "-2147483648" );
         return;
      }

      //Insert digits, LSD first
      if( i < 0 )
      {
         value[length++] = '-';
         i = -i;
      }
      // Digits start after any '-' sign, so the reversal below leaves the sign in front.
      int first = length;
      do
      {
         value[length++] = (char)( '0' + ( i % 10 ) );
         i /= 10;
      }
      while( i > 0 );

      //Reverse the inserted digits
      char tmp;
      // Digits were written least significant first. For example, 120 is stored as '0','2','1' and
      // swapped here into "120".
      int last = length - 1;
      for( ; first < last; first++, last-- )
      {
         tmp = value[first];
         value[first] = value[last];
         value[last] = tmp;
      }
   }


   /**
    * Appends a boolean sign to the buffer ("true" or "false").
    * */
   public void appendBoolean( boolean b )
   {
      append( b ? "true" : "false" );
   }


   /**
    * Clears the buffer. After this operation the buffer is empty.
    * */
   public void clear()
   {
      // Keeps the array and its capacity. Old characters stay in memory but lie beyond length, so
      // they are never read.
      length = 0;
   }


   /**
    * Returns current length of the buffer.
    * */
   public int length()
   {
      return length;
   }


   /**
    * Reallocate buffer if needed size is larger than current.
    */
   private void reallocate( int needSize )
   {
      // Grows to the larger of twice the capacity and the size needed. At capacity 256, a need of
      // 257 gives 512, while a need of 600 gives 600. The whole old array is copied, not just the
      // used part.
      final int extsize = 2 * value.length; //Double current size
      final int newsize = ( needSize > extsize ? needSize : extsize );
      char[] newvalue = new char[newsize];
      System.arraycopy( value, 0, newvalue, 0, value.length );
      value = newvalue;
   }


   /**
    * Returns current content of the buffer.
    * */
   public String toString()
   {
      return new String( value, 0, length );
   }


   /**
    * Hash code of the buffer contents; long contents are only sampled.
    * */
   public int hashCode()
   {
      int h = 0;
      int off = 0;
      char val[] = value;
      int len = length;
      int i, skip;

      // Short contents (under 16 characters) hash every character with multiplier 37.
      if( len < 16 )
      {
         for( i = len; i > 0; i-- )
            h = ( h * 37 ) + val[off++];
      }
      else
      {
         // only sample some characters
         skip = len / 8;
         // Longer contents hash every (len/8)th character with multiplier 39. For len 20, skip is
         // 2, so the characters at offsets 0, 2, …, 18 are sampled. The hash depends only on
         // characters within length, so equal buffers always hash equally.
         for( i = len; i > 0; i -= skip, off += skip )
            h = ( h * 39 ) + val[off];
      }
      return h;
   }


   public boolean equals( Object obj )
   {
      if( obj == null || !( obj instanceof AutoString ) )
         return false;

      AutoString another = (AutoString)obj;
      int n = length;
      // Only the used length is compared; capacity does not affect equality.
      if( n == another.length )
      {
         char v1[] = value;
         char v2[] = another.value;
         int i = 0;
         int j = 0;
         while( n-- != 0 )
         {
            if( v1[i++] != v2[j++] )
               return false;
         }
         return true;
      }
      return false;
   }


   /**
    * Makes trivial copy of the contents of this object.
    */
   public Object clone() {
      // The copy's capacity equals the current length. A length of zero gives a zero-capacity
      // copy, which still grows on the next append.
      AutoString buf = new AutoString(length);
      buf.append(value, 0, length);
      return buf;
   }
}
