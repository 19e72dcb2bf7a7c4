/*
 * Checks the byte form of CapabilitySet and how CapabilityManager intersects the server set with a
 * client's set. The Feature enum places its constants at bits 0, 3 and 9.
 */
package ifs.fnd.capability;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CapabilitySetTest {

   enum Feature implements Capability<Feature> {
      A(0), B(3), C(9);

      private final int bit;

      Feature(int bit) {
         this.bit = bit;
      }

      @Override
      public int getBitIndex() {
         return bit;
      }

      /**
       * Maps a bit index back to its constant, or to null for an index that no Feature uses.
       */
      @Override
      public Feature lookup(int index) {
         for (Feature f : values())
            if (f.bit == index)
               return f;
         return null;
      }

      @Override
      public Class<Feature> getType() {
         return Feature.class;
      }

      @Override
      public Feature getEnum() {
         return this;
      }
   }

   static class Manager extends CapabilityManager<Feature> {
      Manager() {
         super(Feature.class);
      }

      CapabilitySet<Feature> common(CapabilitySet<Feature> client) {
         return getCommonCapabilities(client, Feature.class);
      }
   }

   @Test
   void toAndFromBytes() {
      CapabilitySet<Feature> set = CapabilitySet.of(Feature.A, Feature.C);
      byte[] bytes = set.toByteArray();
      // Bit 0 (A) is the lowest bit of byte 0, which gives 1; bit 9 (C) is bit 1 of byte 1, which
      // gives 2.
      assertArrayEquals(new byte[] {1, 2}, bytes);
      assertEquals(EnumSet.of(Feature.A, Feature.C), CapabilitySet.fromByteArray(bytes, Feature.class));
      // 8 | 32 sets bits 3 and 5. Bit 5 belongs to no Feature, so only B comes back.
      assertEquals(EnumSet.of(Feature.B), CapabilitySet.fromByteArray(new byte[] {8 | 32}, Feature.class));
      assertEquals(0, CapabilitySet.fromByteArray(new byte[0], Feature.class).size());
   }

   @Test
   void commonCapabilitiesWithAClient() {
      Manager mgr = new Manager();
      // With no other setup the server supports every Feature, so the common set equals what the
      // client offers.
      assertEquals(EnumSet.allOf(Feature.class), mgr.getServerCapabilities());
      assertEquals(EnumSet.of(Feature.B, Feature.C), mgr.common(CapabilitySet.of(Feature.C, Feature.B)));
      Set<Feature> server = mgr.getServerCapabilities();
      // The server set is handed out read-only.
      assertThrows(UnsupportedOperationException.class, () -> server.remove(Feature.A));
   }
}
