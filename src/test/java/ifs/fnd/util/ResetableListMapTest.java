/*
 * Checks adding values per key, rejecting duplicate pairs, and rolling back to nested marks in
 * innermost-first order.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ResetableListMapTest {

   private static List<String> values(ResetableListMap<String, String> map, String key) {
      List<String> list = new ArrayList<>();
      // Collects the values stored for one key, in iteration order.
      map.iterator(key).forEachRemaining(list::add);
      return list;
   }

   @Test
   void markAndReset() {
      ResetableListMap<String, String> map = ResetableListMap.newMap("test");
      ResetableListMap.State<String> outer = map.mark();
      map.add("k", "a");
      ResetableListMap.State<String> inner = map.mark();
      map.add("k", "b");
      // Adding a pair that is already present returns false and stores nothing new.
      assertFalse(map.add("k", "a"));
      map.add("j", "c");
      assertEquals(List.of("a", "b"), values(map, "k"));

      // Resetting to the outer mark while the inner one is still open throws. After the inner
      // reset, the outer reset removes everything added since the outer mark.
      assertThrows(IllegalStateException.class, () -> map.reset(outer));
      map.reset(inner);
      assertEquals(List.of("a"), values(map, "k"));
      assertEquals(List.of(), values(map, "j"));
      map.reset(outer);
      assertEquals(List.of(), values(map, "k"));
   }
}
