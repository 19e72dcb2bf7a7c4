/*
 * Covers Str's placeholder formatting, wildcard matching, splitting and replacing.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StrTest {

   @Test
   void formatMessage() {
      // An '&n' with no matching argument stays as text unless the true flag below drops it. "&12"
      // with one argument reads as &1 followed by "2".
      assertEquals("Item A of 2 &3", Str.formatMessage("Item &1 of &2 &3", "A", 2));
      assertEquals("Item A of 2 ", Str.formatMessage("Item &1 of &2 &3", true, new Object[] {"A", 2}));
      assertEquals("A2", Str.formatMessage("&12", "A"));
   }

   @Test
   void like() {
      assertTrue(Str.like("getPackable", "get*"));
      assertTrue(Str.like("abc", "a?c"));
      // Here '*' must match "bc", not stop at the first "bc" it finds.
      assertTrue(Str.like("abcbc", "a*bc"));
      assertFalse(Str.like("abd", "a*c"));
      assertFalse(Str.like("ab", "a?c"));
   }

   @Test
   void splitAndReplace() {
      // Each listed character separates fields, empty fields are kept, including after a trailing
      // separator, and empty input gives null.
      assertArrayEquals(new String[] {"a", "", "b", ""}, Str.split("a,,b;", ",;"));
      assertNull(Str.split("", ","));
      assertEquals("x-y-z", Str.replace("x.y.z", ".", "-"));
      // True makes matching ignore case, so both 'y' and 'Y' are replaced.
      assertEquals("aXbX", Str.replace("aybY", "y", "X", true));
      // The inserted text is not searched again, so replacing "a" with "aa" ends.
      assertEquals("aa", Str.replace("a", "a", "aa"));
   }
}
