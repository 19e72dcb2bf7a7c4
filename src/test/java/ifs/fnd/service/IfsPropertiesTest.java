/*
 * Tests that IfsProperties.load picks up startup properties given to the JVM, and that it falls
 * back to defaults elsewhere. It also checks that reading a required property with no value
 * throws.
 */
package ifs.fnd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IfsPropertiesTest {

   @Test
   void startupPropertiesAreLoaded() {
      // surefire starts the JVM with
      // -Difs.startupProperty=...,ifs:ifs.maxFetchSize=50,ifs:ifs.statementCacheSize=many
      IfsProperties.load();
      assertEquals(50, IfsProperties.getMaxFetchSize());
      // No default fetch size is given at startup, so the test expects 10.
      assertEquals(10, IfsProperties.getDefaultFetchSize());
      // "many" is not a number, and the test expects 100 instead.
      assertEquals(100, IfsProperties.getStatementCacheSize());
      assertEquals("IFSCONNECT", IfsProperties.getConnectUser());
      assertEquals("50", IfsProperties.getSnapshot().getString("ifs.maxFetchSize"));

      // A missing connection string throws, and the message names the missing key in quotes.
      FndRuntimeException e = assertThrows(FndRuntimeException.class, IfsProperties::getConnectionString);
      assertTrue(e.getMessage().contains("'ifs.connectionString'"), e.getMessage());
      assertThrows(FndRuntimeException.class, IfsProperties::getChangePasswordEnabled);
   }
}
