package ifs.fnd.service;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;

/**
 * This is a representation of one temporary file. The important thing
 * is that each temporary file that must be closed must have references
 * to the stream opened on it (if any) and the File object representing
 * the file itself. This is used for tracking open file handles, in order
 * to close them before later delete the file.
 *
 * These are references realy needed to be kept here:
 *   1) The File object to be able to delete the file later
 *   2) The object representing the open stream (maybe null)
 */

public class TemporaryFile
{
   private TemporaryFileList list;
   private File file;
   /**
    * Either null or one of the stream types listed in closeStream(); any other type is silently
    * left open.
    */
   private Object stream;

   /**
    * Constructor. Do not call; Use TemporaryFileList factory instead.
    */
   TemporaryFile(TemporaryFileList list, File file, Object stream)
   {
      this.list = list;
      this.file = file;
      this.stream = stream;
   }

   /**
    * Closes the stream, deletes the file and removes this object from its list.
    */
   public void delete()
   {
      // The stream is closed before deleting, since some platforms refuse to delete a file with an
      // open handle.
      closeStream();
      deleteFile();
      // Removes only this entry; TemporaryFileList.delete() calls closeStream() and deleteFile()
      // directly and clears the list itself.
      list.remove(this);
   }

   /**
    * Closes any open streams associated with this temporary file.
    * The stream is supposed to be an instance of one of the following
    * classes:
    *    InputStream
    *    OutputStream
    *    Reader
    *    Writer
    *    RandomAccessFile
    */
   void closeStream()
   {
      Logger log = LogMgr.getFrameworkLogger();
      try
      {
         // A null or unrecognised stream falls through all branches and is still logged as closed.
         if (stream instanceof InputStream)
            ((InputStream) stream).close();
         else if (stream instanceof OutputStream)
            ((OutputStream) stream).close();
         else if (stream instanceof Reader)
            ((Reader) stream).close();
         else if (stream instanceof Writer)
            ((Writer) stream).close();
         else if (stream instanceof RandomAccessFile)
            ((RandomAccessFile) stream).close();

         if (log.info)
            log.info("Closed temporary stream &1 on file &2", String.valueOf(stream), file.getAbsolutePath());
      }
      catch (IOException e)
      {
         log.warning(e, "Could not close temporary stream &1 on file &2", String.valueOf(stream), file.getAbsolutePath());
      }
   }

   /**
    * After a stream (if any) has been closed, finally delete the file
    */
   void deleteFile()
   {
      Logger log = LogMgr.getFrameworkLogger();
      String fileName = file.getAbsolutePath();
      // A file already removed is logged and skipped, so calling this twice is harmless.
      if (!file.exists())
      {
         log.info("Skipped not existing temporay file &1", fileName);
         return;
      }
      // The size is read before deletion because it cannot be read afterwards.
      String fileSize = list.getIntegerFormat().format(file.length());

      // A failed delete is only logged as a warning and never retried.
      if (file.delete())
         log.info("Deleted temporay file &1 of size &2 bytes", fileName, fileSize);
      else
         log.warning("Could NOT delete temporay file &1 of size &2 bytes", fileName, fileSize);
   }
}
