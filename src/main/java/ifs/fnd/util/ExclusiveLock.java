package ifs.fnd.util;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

/**
 * This class implements a robust global exclusive lock. It can be used for synchronizing
 * different Java VMs accessing the same file system. The release() method also
 * deletes the lock file.
 * 
 * Usage example:
 * <pre>
 * File lockFile = new File("D:/Temp/exclusive.lockfile");
 * ExclusiveLock lock = null;
 * try
 * {
 *    lock = new ExclusiveLock(lockFile);
 *    lock.lock();
 *    
 *    // At this point we hold the lock. Do something...  
 * }
 * finally
 * {
 *    if (lock != null)
 *    {
 *       lock.release();
 *    }
 * }
 * </pre>
 */
public class ExclusiveLock
{
   private static final int TRY_LOCK_INTERVAL = 100;
   /**
    * Measured from the first attempt inside lock(), not from construction.
    */
   private static final int LOCK_TIMEOUT = 60000; // 60 seconds

   /**
    * Lock file
    */
   private final File file;

   /**
    * Try to lock again at this interval if previous tryLock failed
    */
   private final int tryLockInterval;

   /**
    * Timeout for lock attempts (since first call to lock()).
    */
   private final int lockTimeout;

   /**
    * Stream for the file
    */
   private RandomAccessFile access;

   /**
    * Identity of the file that access has open
    */
   private Object fileKey;

   /**
    * Constructor for an exclusive lock file.
    *
    * @param file the .lock file
    */
   public ExclusiveLock(File file) throws FileNotFoundException
   {
      this(file, TRY_LOCK_INTERVAL, LOCK_TIMEOUT);
   }

   /**
    * Constructor for an exclusive lock file, with explicit try lock retry interval.
    *
    * @param file the .lock file
    * @param tryLockInterval =0 means try right away, >0 means try after specified amount of milliseconds
    * @param lockTimeout this specifies the lock timeout in milliseconds
    * @throws java.io.FileNotFoundException
    */
   public ExclusiveLock(File file, int tryLockInterval, int lockTimeout) throws FileNotFoundException
   {
      this.file = file;
      this.tryLockInterval = tryLockInterval;
      this.lockTimeout = lockTimeout;

      // Warmup - opening a stream here makes sure that any spawned thread will find the file to sync against:
      RandomAccessFile tmp = createRandomAccessFile(file); // This may throw FileNotFoundException
      try
      {
         // Only the side effect of creating the file is kept; the handle is closed at once.
         tmp.close();
      }
      catch (IOException ex)
      {
         // ignore
      }
   }

   /**
    * Acquire lock. This method is reentrant, but will only lock once.
    * If the lock can't be acquired immediately this method retries at the specified
    * interval until the lock timeout has elapsed, after which an exception is thrown. <br/><br/>
    *
    * It is not recommended to acquire multiple locks in one transaction. But if you are
    * sure that multiple locks will be acquired only in one place and that place is
    * always the last thing that happens in your transaction (the lock is not held for a
    * long time), then it should not be a problem.
    *
    * @throws IOException
    */
   public void lock() throws IOException
   {
      // A held lock returns at once, so nested calls on one instance lock once; a single release()
      // frees it.
      if (access != null)
         return;

      Logger log = LogMgr.getFrameworkLogger();

      long t1 = System.currentTimeMillis();

      while (!tryLock(log))
      {
         long t2 = System.currentTimeMillis();
         // With the defaults this gives roughly 600 attempts, 100 ms apart, within 60000 ms.
         if (t2 - t1 > lockTimeout || Thread.currentThread().isInterrupted())
         {
            // Timeout or interrupt; close and forget the stream so a later call starts a new locking attempt
            if (access != null)
               access.close();
            this.access = null;
            if (Thread.currentThread().isInterrupted())
               throw new InterruptedIOException("Interrupted when trying to lock file: " + file.getPath());
            throw new IOException("Timeout occured when trying to lock file: " + file.getPath());
         }

         sleep();
      }
   }

   /**
    * Release and delete lock. 
    * @throws java.io.IOException
    */
   public void release() throws IOException
   {
      // Only a held lock deletes its file, and before the lock is freed, so a waiter that then
      // locks the old file finds it gone from its path (see tryLock).
      if (access == null)
         return;
      boolean deleted = file.delete();
      try
      {
         access.close();
      }
      finally
      {
         access = null;
         // Where an open file cannot be deleted, it is deleted once closed, even if close() threw.
         if (!deleted)
            file.delete();
      }
   }

   /**
    * Creates a RandomAccessFile for this instance.
    *
    * @param file the File object to open
    * @throws java.io.FileNotFoundException
    */
   private RandomAccessFile createRandomAccessFile(File file) throws FileNotFoundException
   {
      return new RandomAccessFile(file, "rw");
   }

   /**
    * Try to (once) obtain the associated file lock.
    *
    * @param log a Logger instance
    * @return true, if this instance was able to lock, else false
    */
   private boolean tryLock(Logger log)
   {
      if (access == null)
         try
         {
            // Opened lazily so a file deleted by another holder's release() is recreated here.
            this.access = createRandomAccessFile(file);
            this.fileKey = fileKey();
         }
         catch (FileNotFoundException ex)
         {
            if (log.debug)
               log.debug("Could not create RandomAccessFile [&1]: &2. Will retry in [&3] milliseconds.", file.getPath(), ex.getMessage(), tryLockInterval);

            return false;
         }

      FileChannel channel = access.getChannel();
      try
      {
         // The FileLock is not stored; the lock is freed when release() closes access, which
         // closes the channel.
         FileLock fileLock = channel.tryLock();
         if (fileLock != null)
         {
            // The holder's release() deletes the file, so a lock on a file no longer at its path
            // locks nothing: drop it and open the current file on the next attempt.
            if (Objects.equals(fileKey, fileKey()))
               return true;
            access.close();
            access = null;
            if (log.debug)
               log.debug("File [&1] was replaced while waiting. Will retry in [&2] milliseconds.", file.getPath(), tryLockInterval);
            return false;
         }
         else
         {
            if (log.debug)
               log.debug("File [&1] locked by another process. Will retry in [&2] milliseconds.",
                     file.getPath(), tryLockInterval);
         }
      }
      catch (OverlappingFileLockException ex)
      {
         if (log.debug)
            log.debug("File [&1] locked by another thread in this Java VM. Will retry in [&2] milliseconds.",
                  file.getPath(), tryLockInterval);
      }
      catch (IOException ex)
      {
         if (log.debug)
            log.debug("I/O error when trying to lock file [&1]: &2. Will retry in [&3] milliseconds.", file.getPath(), ex.getMessage(), tryLockInterval);
      }

      return false;
   }

   /**
    * The identity of the file now at the lock file's path, or null if there is none.
    */
   private Object fileKey()
   {
      try
      {
         return Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
      }
      catch (IOException ex)
      {
         return null;
      }
   }

   private void sleep() throws IOException
   {
      try
      {
         Thread.sleep(tryLockInterval);
      }
      catch (InterruptedException e)
      {
         Logger log = LogMgr.getFrameworkLogger();
         if (log.debug)
            log.debug("Interrpted while sleeping: &1", e.getMessage());
         // keep the interrupt, so lock() stops retrying
         Thread.currentThread().interrupt();
      }
   }
}
