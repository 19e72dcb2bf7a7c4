/*
 * Growable list of ints backed by an array that doubles when full; clear() only resets the count
 * and keeps the capacity.
 */
package ifs.fnd.util;

public class IntArray
{
   /** The actual integer array */
   private int[] arr;

   /** Number of items added */
   private int size; 

   public IntArray()
   {
      this(128);
   }

   public IntArray(int initialSize)
   {
      arr = new int[initialSize];
   }

   public int size()
   {
      return size;
   }

   public void add(int value)
   {
      // The max with 1 lets a zero-capacity array grow: sizes go 0 to 1, 2, 4.
      if (size >= arr.length)
      {
         // Expand backing array
         int[] tmp = new int[Math.max(size * 2, 1)];
         System.arraycopy(arr, 0, tmp, 0, size);
         arr = tmp;
      }
      arr[size++] = value;
   }

   public void clear()
   {
      size = 0;
   }

   public int get(int index)
   {
      return arr[index];
   }
}
