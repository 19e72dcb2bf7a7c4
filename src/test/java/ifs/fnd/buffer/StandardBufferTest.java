/*
 * Builds an order buffer with a nested line, then checks path lookup, typed getters, insertion,
 * replacement, removal, iteration order and clone.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StandardBufferTest {

   @Test
   void buildAndQueryNestedBuffers() throws Exception {
      Buffer order = new StandardBuffer();
      order.addItem("NO", "1");
      Buffer line = order.newInstance();
      line.addItem("PART", "P-7");
      line.addItem("QTY", 3);
      order.addItem("LINE", line);

      assertEquals("P-7", order.findItem("LINE/PART").getString());
      // A path that passes through a simple item, or that ends in an empty name, finds nothing
      // instead of throwing.
      assertNull(order.findItem("NO/PART"));
      assertNull(order.findItem("LINE/"));
      assertEquals(3, order.getBuffer("LINE").getInt("QTY"));
      assertEquals(-1, order.getInt("MISSING", -1));
      assertThrows(ItemNotFoundException.class, () -> order.getString("MISSING"));

      Item first = new Item();
      first.setName("HEAD");
      first.setValue("h");
      assertEquals(0, order.insertItem(first, 0));
      // setItem replaces the existing NO, while addItem appends a second one.
      order.setItem("NO", "2");
      order.addItem("NO", "3");
      assertEquals(2, order.countItems("NO"));

      List<String> names = new ArrayList<>();
      for (BufferIterator it = order.iterator(); it.hasNext();)
         names.add(it.next().getName());
      assertEquals(List.of("HEAD", "NO", "LINE", "NO"), names);

      // Only the first NO is removed, so LINE moves to index 1 and the remaining NO holds "3".
      order.removeItem("NO");
      assertEquals("LINE", order.getItem(1).getName());
      assertEquals("3", order.getString("NO"));

      Buffer copy = (Buffer) order.clone();
      assertEquals(order, copy);
      copy.getBuffer("LINE").setItem("QTY", 4);
      // The clone's nested LINE is a separate object, so changing it leaves the original unequal
      // to the copy.
      assertFalse(order.equals(copy));
   }
}
