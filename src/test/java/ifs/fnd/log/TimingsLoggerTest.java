/*
 * Tests the request lifecycle of TimingsLogger. startRequest sets a request id and tags, and
 * endRequest clears both. A later background request (startRequest(false)) carries a single tag of
 * its own, with nothing left over from the request before it.
 */
package ifs.fnd.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TimingsLoggerTest {

   @AfterEach
   void clear() {
      LogMgr.clearThreadLoggers();
   }

   @Test
   void eachRequestCarriesOnlyItsOwnTag() throws Exception {
      TimingsLogger timings = LogMgr.getTimingsLogger();

      timings.startRequest();
      // The method name is spelled getReaquestId in this API.
      String first = timings.getReaquestId();
      assertNotNull(first);
      timings.beforeDbCall("select 1 from dual");
      timings.afterDbCall();
      timings.endRequest();
      // After endRequest the id and the tags are both null, which is what lets the next request
      // start clean.
      assertNull(timings.getReaquestId());
      assertNull(timings.getTags());

      Thread.sleep(2);
      timings.startRequest(false);
      Tags tags = timings.getTags();
      // Exactly one tag, so nothing from the first request is kept; its name starts with "BKGID:".
      assertEquals(1, tags.getSize(), tags.getName());
      assertTrue(tags.getName().startsWith("BKGID:"), tags.getName());
      timings.endRequest();
      assertNull(timings.getTags());
   }
}
