/*
 * Exercises the file-based exclusive lock. While one owner holds the lock, a second owner times
 * out. The lock file exists only while someone holds the lock. A waiter that started before a
 * release never holds the lock at the same time as a newcomer. Interrupting a waiting thread ends
 * its wait with an InterruptedIOException.
 */
package ifs.fnd.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExclusiveLockTest {

   @Test
   void secondLockTimesOutUntilReleased(@TempDir Path dir) throws Exception {
      File file = dir.resolve("x.lock").toFile();
      ExclusiveLock first = new ExclusiveLock(file, 10, 200);
      ExclusiveLock second = new ExclusiveLock(file, 10, 100);
      first.lock();
      // The same object locks twice without blocking, and the single release further down is still
      // enough to delete the file.
      first.lock();

      IOException e = assertThrows(IOException.class, second::lock);
      assertTrue(e.getMessage().startsWith("Timeout"), e.getMessage());
      // Releasing an owner whose lock timed out must leave the holder's file in place.
      second.release();
      assertTrue(file.exists());

      first.release();
      assertFalse(file.exists());
      // With the file deleted by the holder's release, the second owner can now create it and
      // lock.
      second.lock();
      assertTrue(file.exists());
      second.release();
   }

   @Test
   void waiterOnTheDeletedFileDoesNotLockBesideANewcomer(@TempDir Path dir) throws Exception {
      File file = dir.resolve("x.lock").toFile();
      ExclusiveLock holder = new ExclusiveLock(file, 10, 1000);
      holder.lock();
      ExclusiveLock waiter = new ExclusiveLock(file, 50, 10000);
      CompletableFuture<Void> waiting = lockAsync(waiter);
      // The pause lets the waiter start waiting on the existing file before the holder releases
      // it.
      Thread.sleep(100);

      holder.release();
      ExclusiveLock newcomer = new ExclusiveLock(file, 50, 10000);
      CompletableFuture<Void> coming = lockAsync(newcomer);
      // Both then race for the freed file; after half a second exactly one may have finished
      // locking while the other is still blocked.
      Thread.sleep(500);
      assertTrue(waiting.isDone() ^ coming.isDone(), "exactly one holds the lock");

      (waiting.isDone() ? waiter : newcomer).release();
      CompletableFuture.allOf(waiting, coming).get(5, TimeUnit.SECONDS);
      waiter.release();
      newcomer.release();
   }

   @Test
   void interruptStopsWaiting(@TempDir Path dir) throws Exception {
      File file = dir.resolve("x.lock").toFile();
      ExclusiveLock holder = new ExclusiveLock(file);
      holder.lock();
      AtomicReference<Exception> failure = new AtomicReference<>();
      Thread waiter = new Thread(() -> {
         try {
            // The wait of 60000 is far longer than the test runs, so only the interrupt can end
            // this lock call.
            new ExclusiveLock(file, 10, 60000).lock();
         } catch (IOException e) {
            failure.set(e);
         }
      });
      waiter.start();
      Thread.sleep(100);
      waiter.interrupt();
      waiter.join(5000);
      assertFalse(waiter.isAlive());
      assertInstanceOf(InterruptedIOException.class, failure.get());
      holder.release();
   }

   /**
    * Runs lock on the common pool and wraps any IOException unchecked, so that the future
    * completes exceptionally instead.
    */
   private static CompletableFuture<Void> lockAsync(ExclusiveLock lock) {
      return CompletableFuture.runAsync(() -> {
         try {
            lock.lock();
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      });
   }
}
