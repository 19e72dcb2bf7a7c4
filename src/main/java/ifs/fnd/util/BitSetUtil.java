package ifs.fnd.util;

import java.util.BitSet;

/**
 * Conversions between a BitSet and its byte array form (bit 0 is the lowest bit of the first byte).
 */
public final class BitSetUtil {

   private BitSetUtil() {
   }

   public static byte[] toByteArray(BitSet bitSet) {
      return bitSet.toByteArray();
   }

   public static BitSet toBitSet(byte[] array) {
      return BitSet.valueOf(array);
   }
}
