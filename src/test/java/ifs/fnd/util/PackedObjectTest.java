/*
 * Round-trips an object through packed text. Order writes its fields as named attributes in pack
 * and reads them back in unpack. packableToString produces text under the given header, and
 * stringToPackable turns it back into an Order. Empty text gives null, and text naming
 * java.lang.String as the class is rejected.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PackedObjectTest {

   /**
    * The public no-argument constructor leaves the fields empty until unpack fills them.
    */
   public static class Order implements Packable {
      String name;
      int count;
      String[] tags;

      public Order() {
      }

      Order(String name, int count, String tags) {
         this.name = name;
         this.count = count;
         this.tags = tags.split(" ");
      }

      @Override
      public void pack(PackedObject packed) {
         packed.set("NAME", name);
         packed.set("COUNT", count);
         // Tags are stored as one string joined by a comma and space; getList splits "a, b" back
         // into {"a", "b"}, as the test checks.
         packed.set("TAGS", String.join(", ", tags));
      }

      @Override
      public void unpack(PackedObject packed) throws Exception {
         name = packed.getStringAttribute("NAME");
         count = packed.getIntAttribute("COUNT");
         tags = packed.getList("TAGS");
      }
   }

   @Test
   void packableRoundTrip() throws Exception {
      String text = PackedObject.packableToString(new Order("first", 3, "a b"), "ORDER");
      Order back = (Order) PackedObject.stringToPackable(text);
      assertEquals("first", back.name);
      assertEquals(3, back.count);
      assertArrayEquals(new String[] {"a", "b"}, back.tags);

      assertNull(PackedObject.stringToPackable(""));
      assertThrows(InvalidMessageFormatException.class,
         () -> PackedObject.stringToPackable("!X\n$CLASS=java.lang.String\n"));
   }
}
