/*
 * Computes the UTF-8 byte length of a char sequence incrementally: consume takes one UTF-16 char
 * at a time, and getCount includes a still-pending high surrogate. Chars outside the surrogate
 * range count 1, 2 or 3 bytes, a valid surrogate pair counts 4, and an unpaired surrogate counts
 * invalidSurrogateBytes, which is 1 for STRING_TO_UTF8 and 3 for INPUT_STREAM.
 */
package ifs.fnd.buffer;

/**
 *
 * This class counts number of UTF8 bytes of sequence of chars.
 *
 */
public class UTF8ByteCounter
{
   public enum Type { INPUT_STREAM, STRING_TO_UTF8 };

   private int count = 0;
   private boolean seenHighSurrogate;
   int invalidSurrogateBytes;

   public UTF8ByteCounter(Type type)
   {
      if(type == Type.STRING_TO_UTF8)
      {
         invalidSurrogateBytes = 1;
      }
      else
      {
         invalidSurrogateBytes = 3;
      }
   }

   public static int count(String s, Type type)
   {
      UTF8ByteCounter counter = new UTF8ByteCounter(type);
      for(int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         counter.consume(c);
      }
      return counter.getCount();
   }

   public static int count(String s)
   {
      return count(s, Type.STRING_TO_UTF8);
   }

   private static int countUTF8Bytes(char c)
   {
      if(c <= 0x7F)
         return 1;
      if(c > 0x7FF)
         return 3;
      return 2;
   }

   public int getCount()
   {
      // A trailing high surrogate is counted provisionally as unpaired without changing state, so
      // a later low surrogate still produces 4 for the pair.
      if(seenHighSurrogate)
         return count + invalidSurrogateBytes;
      return count;
   }

   public void consume(char c)
   {
      // Example: for a high surrogate followed by a low one, the first char only sets
      // seenHighSurrogate and the second adds 4.
      if(seenHighSurrogate)
      {
         if(Character.isLowSurrogate(c))
         {
            count+=4;
         }
         else
         {
            //incomplete pair, count the lone high surrogate
            count+=invalidSurrogateBytes;
            //then calculate current character
            if(!Character.isHighSurrogate(c))
            {
               count+=countUTF8Bytes(c);
            }
         }
      }
      else if(Character.isLowSurrogate(c))
      {
         // A low surrogate with no preceding high one is counted as unpaired.
         count+=invalidSurrogateBytes;
      }
      else if(!Character.isHighSurrogate(c))
      {
         count+=countUTF8Bytes(c);
      }
      seenHighSurrogate = Character.isHighSurrogate(c);
   }
}
