package ifs.fnd.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ifs.fnd.util.Message;
import org.junit.jupiter.api.Test;

class BuffersTest {

   @Test
   void messageToBufferAndBack() throws Exception {
      Message msg = new Message("!ORDER\n$NAME=Order 1\n$QTY:N/M=12\n$LINE=!LINE\n-$NO=1\n");
      Buffer buf = new StandardBuffer();
      Buffers.copy(msg, buf);

      assertEquals("ORDER", buf.getHeader());
      Item qty = buf.getItem("QTY");
      assertEquals("N", qty.getType());
      assertEquals("M", qty.getStatus());
      assertEquals("12", qty.getValue());
      assertEquals("1", buf.getBuffer("LINE").getString("NO"));

      Message back = new Message();
      Buffers.copy(buf, back);
      Buffer again = new StandardBuffer();
      Buffers.copy(back, again);
      assertEquals(buf, again);
   }
}
