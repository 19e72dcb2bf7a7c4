/*
 * Tests that ReauthenticationResponse and ReauthenticationRequest survive save and load, through a
 * Buffer and through a Message. It also checks that the response's toString leaves out the
 * password.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.util.Message;
import org.junit.jupiter.api.Test;

class ReauthenticationResponseTest {

   @Test
   void saveAndLoadThroughBufferAndMessage() throws Exception {
      // The arguments are the user name, the password, a third value and a gate id.
      ReauthenticationResponse resp = new ReauthenticationResponse("ALAIN", "secret", "signed", "G1");
      Buffer buf = new StandardBuffer();
      resp.save(buf);
      ReauthenticationResponse fromBuf = new ReauthenticationResponse();
      fromBuf.load(buf);
      assertEquals(resp.toString(), fromBuf.toString());
      assertEquals("secret", fromBuf.getPassword());
      assertFalse(resp.toString().contains("secret"), resp.toString());

      Message msg = new Message();
      resp.save(msg);
      ReauthenticationResponse fromMsg = new ReauthenticationResponse();
      // format turns the message into text and the constructor parses it back, so the round trip
      // includes the text form.
      fromMsg.load(new Message(msg.format()));
      assertEquals(resp.toString(), fromMsg.toString());

      ReauthenticationRequest req = new ReauthenticationRequest("ALAIN", null);
      Message reqMsg = new Message();
      req.save(reqMsg);
      ReauthenticationRequest back = new ReauthenticationRequest();
      back.load(reqMsg);
      assertEquals("ALAIN", back.getUsername());
      // A null gate id stays null after the round trip.
      assertNull(back.getGateId());
      Buffer reqBuf = new StandardBuffer();
      new ReauthenticationRequest("BO", "G2").save(reqBuf);
      // Loading into the same object again overwrites the gate id with the new value.
      back.load(reqBuf);
      assertEquals("G2", back.getGateId());
   }
}
