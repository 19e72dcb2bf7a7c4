/*
 * Checks the Buffers helpers on StandardBuffer: copying between Message and Buffer both ways,
 * saving to and loading from a file, sorting rows with RowComparator, and merging duplicate
 * compound items. Rows for the sort checks come from row, and ids flattens their order into one
 * string.
 */
package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.fnd.service.FndException;
import ifs.fnd.util.Message;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuffersTest {

   @Test
   void messageToBufferAndBack() throws Exception {
      // Attribute names carry an optional ":type" and "/status". "$LINE=!LINE" followed by
      // "-$NO=1" makes a nested message, while "!no attributes" has no attribute lines under it
      // and stays a plain string.
      Message msg = new Message("!ORDER\n$NAME=Order 1\n$QTY:N/M=12\n$ST/Q=x\n$LINE=!LINE\n-$NO=1\n$PLAIN=!no attributes\n");
      Buffer buf = new StandardBuffer();
      Buffers.copy(msg, buf);

      assertEquals("ORDER", buf.getHeader());
      Item qty = buf.getItem("QTY");
      assertEquals("N", qty.getType());
      assertEquals("M", qty.getStatus());
      assertEquals("12", qty.getValue());
      assertEquals(null, buf.getItem("ST").getType());
      assertEquals("Q", buf.getItem("ST").getStatus());
      assertEquals("1", buf.getBuffer("LINE").getString("NO"));
      assertEquals("!no attributes", buf.getString("PLAIN"));

      Message back = new Message();
      // Copying back puts type and status into the attribute name again, and a second copy into a
      // fresh buffer must equal the first.
      Buffers.copy(buf, back);
      assertEquals("12", back.getStringAttribute("QTY:N/M"));
      Buffer again = new StandardBuffer();
      Buffers.copy(back, again);
      assertEquals(buf, again);
   }

   @Test
   void saveAndLoadKeepNonAsciiText(@TempDir Path dir) throws Exception {
      Buffer buf = new StandardBuffer();
      buf.setHeader("\u00c5r");
      buf.addItem("TEXT", "gr\u00fcn \u20ac \u65e5");
      String file = dir.resolve("buf.dat").toString();
      Buffers.save(buf, file);
      assertEquals(buf, Buffers.load(file));
   }

   /**
    * Each row has an ID item that reports its position ("-" for a null key) and a KEY item of the
    * given type that holds the key, or null.
    */
   private static Buffer row(String key, String type) {
      Buffer row = new StandardBuffer();
      row.addItem("ID", key == null ? "-" : key);
      row.addItem(new Item("KEY", type, null, key));
      return row;
   }

   private static String ids(Buffer rows) throws Exception {
      StringBuilder ids = new StringBuilder();
      for (int i = 0; i < rows.countItems(); i++) {
         Buffer row = rows.getBuffer(i);
         // A "!" after an ID marks a row that no longer has exactly its two items.
         ids.append(row.getString("ID")).append(row.countItems() == 2 ? " " : "! ");
      }
      return ids.toString().trim();
   }

   @Test
   void sortRowsByKey() throws Exception {
      ServerFormatter fmt = new ServerFormatter("UTC", "yyyy-MM-dd");
      Buffer rows = new StandardBuffer();
      for (String n : new String[] {"10", "9", null, "9.5", "-1"})
         rows.addItem("ROW", row(n, "N"));
      Buffers.sort(rows, new RowComparator(fmt, "KEY", true));
      // Keys compare as numbers, not as text (9 comes before 10), and the null key stays last in
      // both directions.
      assertEquals("-1 9 9.5 10 -", ids(rows));

      Buffers.sort(rows, new RowComparator(fmt, "KEY", false));
      assertEquals("10 9.5 9 -1 -", ids(rows));

      Buffer ties = new StandardBuffer();
      for (String n : new String[] {"5.0", "5", "3", "5.00"})
         ties.addItem("ROW", row(n, "N"));
      Buffers.sort(ties, new RowComparator(fmt, "KEY", true));
      // The three keys equal to five keep their insertion order.
      assertEquals("3 5.0 5 5.00", ids(ties));

      Buffer dates = new StandardBuffer();
      dates.addItem("ROW", row("2024-03-01", "D"));
      dates.addItem("ROW", row("2023-12-31", "D"));
      Buffers.sort(dates, new RowComparator(fmt, "KEY", true));
      assertEquals("2023-12-31 2024-03-01", ids(dates));

      rows.addItem("ROW", row("x", "S"));
      // The added row has a string-typed key "x", and sorting must then throw.
      assertThrows(Exception.class, () -> Buffers.sort(rows, new RowComparator(fmt, "KEY", true)));
   }

   @Test
   void mergeDuplicateCompoundItems() throws Exception {
      Buffer buf = new StandardBuffer();
      Buffer a1 = buf.newInstance();
      a1.addItem("X", "1");
      Buffer a2 = buf.newInstance();
      a2.addItem("Y", "2");
      buf.addItem("A", a1);
      buf.addItem("B", "b");
      buf.addItem("A", a2);
      // The two A items merge into one, which leaves A and B.
      Buffers.mergeDuplicates(buf);

      assertEquals(2, buf.countItems());
      assertEquals("2", buf.findItem("A/Y").getString());

      Buffer dup = buf.newInstance();
      Buffer sub = dup.newInstance();
      sub.addItem("Z", "1");
      sub.addItem("Z", "2");
      dup.addItem("S", sub);
      // Duplicate simple items inside a compound are not merged, and the error names them by their
      // path.
      FndException e = assertThrows(FndException.class, () -> Buffers.mergeDuplicates(dup));
      assertTrue(e.getMessage().contains("'S/Z'"), e.getMessage());
   }
}
