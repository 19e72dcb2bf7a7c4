/*
 * Tests that IfsEncryption.decrypt restores what encrypt produced, for a string and for a byte
 * array.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class IfsEncryptionTest {

   @Test
   void encryptThenDecrypt() throws Exception {
      // Accented letters and the euro sign check that characters outside ASCII survive the round
      // trip.
      String secret = "p\u00e5ssw\u00f6rd \u20ac";
      String encrypted = IfsEncryption.encrypt(secret);
      assertNotEquals(secret, encrypted);
      assertEquals(secret, IfsEncryption.decrypt(encrypted));

      // The bytes include 0 and 255, the lowest and highest unsigned byte values.
      byte[] data = {0, 1, 2, (byte) 255, 42};
      assertArrayEquals(data, IfsEncryption.decrypt(IfsEncryption.encrypt(data)));
   }
}
