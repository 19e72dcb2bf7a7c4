package ifs.fnd.service;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * This is the class used to register temporary files. Temporary files
 * should be registered using one of its add methods, directly after
 * the file has been created. Then, after processing has ended, method
 * delete should be called to finish the outstandning work (close file
 * handle and/or delete the file) for each file registered.
 */

public class TemporaryFileList
{
   /**
    * This is a list of temporary files. Each element is an instance of the
    * TemporaryFile class, representing one specific file handle connection.
    */
   private ArrayList<TemporaryFile> tmpFiles;

   private ShutdownHook shutdownHook;

   /**
    * Volatile because the JVM shutdown thread sets it and delete() reads it.
    */
   private volatile boolean shutdownInProgress;

   private NumberFormat intFormat;

   /**
    * Constructor. A clean initialization of member objects is done. At this time the
    * shutdown hook is registered.
    */
   public TemporaryFileList()
   {
      tmpFiles = Util.newArrayList();
      shutdownHook = new ShutdownHook();
      // Registering the hook makes files that were never deleted explicitly get cleaned up at JVM
      // exit; the hook keeps this list reachable until then.
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      intFormat = Util.getIntegerFormat();
   }

   /**
    * Must only be called by the related TemporaryFile object.
    */
   NumberFormat getIntegerFormat()
   {
      return intFormat;
   }

   /**
    * Adds a temporary file and its open stream to the list of temporary files.
    */
   public synchronized TemporaryFile add(File file, InputStream stream)
   {
      TemporaryFile t = new TemporaryFile(this, file, stream);
      tmpFiles.add(t);
      return t;
   }

   /**
    * Adds a temporary file and its open stream to the list of temporary files.
    */
   public synchronized TemporaryFile add(File file, OutputStream stream)
   {
      TemporaryFile t = new TemporaryFile(this, file, stream);
      tmpFiles.add(t);
      return t;
   }

   /**
    * Adds a temporary file and its open stream to the list of temporary files.
    */
   public synchronized TemporaryFile add(File file, Reader stream)
   {
      TemporaryFile t = new TemporaryFile(this, file, stream);
      tmpFiles.add(t);
      return t;
   }

   /**
    * Adds a temporary file and its open stream to the list of temporary files.
    */
   public synchronized TemporaryFile add(File file, Writer stream)
   {
      TemporaryFile t = new TemporaryFile(this, file, stream);
      tmpFiles.add(t);
      return t;
   }

   /**
    * Adds a temporary file and its open stream to the list of temporary files.
    */
   public synchronized TemporaryFile add(File file, RandomAccessFile stream)
   {
      TemporaryFile t = new TemporaryFile(this, file, stream);
      tmpFiles.add(t);
      return t;
   }

   /**
    * Delete all temporary files remembered by this list. If a file (or more)
    * can't be deleted there will be no more retries later to delete
    * that file.
    */
   public synchronized void delete()
   {
      Logger log = LogMgr.getFrameworkLogger();
      // removeShutdownHook throws IllegalStateException while the JVM is shutting down, so it is
      // skipped when the hook itself calls delete().
      if (!shutdownInProgress)
      {
         try
         {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
         }
         catch (Throwable any)
         {
            log.warning(any);
         }
      }
      int count = tmpFiles.size();
      if (log.info)
         log.info("Deleting &1 temporary files from list &2", String.valueOf(count), toString());
      // All streams are closed in a first pass before any file is deleted, so no deletion is
      // blocked by a handle still open on another entry.
      for (int i = 0; i < count; i++)
      {
         TemporaryFile tmpFile = tmpFiles.get(i);
         tmpFile.closeStream();
      }
      for (int i = 0; i < count; i++)
      {
         TemporaryFile tmpFile = tmpFiles.get(i);
         tmpFile.deleteFile();
      }
      // After clear() a second call finds nothing to do; undeleted files are forgotten.
      tmpFiles.clear();
   }

   /**
    * Synchronized like delete() and the add methods, so the list never changes under delete().
    */
   synchronized void remove(TemporaryFile file)
   {
      tmpFiles.remove(file);
   }

   /**
    * Internal class used to implement the shutdown hook trying to
    * delete the garbage on Java VM exit.
    */
   private class ShutdownHook extends Thread
   {
      public void run()
      {
         // Set before delete() so it does not try to remove this hook during shutdown.
         shutdownInProgress = true;
         delete();
      }
   }
}
