package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExclusiveLockTest {

   @Test
   void secondLockTimesOutUntilReleased(@TempDir Path dir) throws Exception {
      File file = dir.resolve("x.lock").toFile();
      ExclusiveLock first = new ExclusiveLock(file, 10, 200);
      ExclusiveLock second = new ExclusiveLock(file, 10, 100);
      first.lock();
      first.lock();

      IOException e = assertThrows(IOException.class, second::lock);
      assertTrue(e.getMessage().startsWith("Timeout"), e.getMessage());

      first.release();
      assertFalse(file.exists());
      second.lock();
      assertTrue(file.exists());
      second.release();
   }
}
