package ifs.fnd.service;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Listens on local socket and upon receiving proper requests terminates the server application.
 * Works from inside the server, so it is the server itself terminating its work.
 * On server start you can start listener from main method by calling ShutdownListener.start().<br>
 * A connection is accepted only if the following criteria are met:
 * <ul>
 *  <li>acceptance of only local requests (on localhost).</li>
 *  <li>tokens transmitted (command and port) through environment variable (fields <code>ENV_CMD_STR</code> and <code>ENV_PORT_NO</code>).</li>
 * </ul>
 */
public class ShutdownListener
{
   /** Constant referring to the name of the environment variable whose value defines the port to listen to. */
   private static final String ENV_PORT_NO = "IFS_SHUTDOWN_PORT";

   /** Constant referring to the name of the environment variable whose value defines the stop command that will be sent to the port. */
   private static final String ENV_CMD_STR = "IFS_SHUTDOWN_CMD";
   
   /** Localhost referring to the loopback "127.0.0.1". */
   private static final byte[] LOCALHOST = {127, 0, 0, 1};
      
   /** object listening to the socket. */
   private static ShutdownSocketListener shlistener = null;
   
   /**
    * Inhibit construction.
    */
   private ShutdownListener() {
      // Inhibit construction
   }
   
   /**
    * Start the listener. This is the only (public) way of starting listeners. If a listener is already defined then call will be ignored.
    */
   public static synchronized void start() {
      if (shlistener != null) {
         return;
      }
      Logger log = LogMgr.getFrameworkLogger();
      try {
         if (log.debug)
         {
            log.debug("Reading environment variables:");
         }
         final String cmd = System.getenv(ENV_CMD_STR); // command to send to a localhost to stop
         final String port = System.getenv(ENV_PORT_NO); // port to listen
         if (log.debug)
         {
            log.debug("  &1=&2", ENV_CMD_STR, cmd);
            log.debug("  &1=&2", ENV_PORT_NO, port);
         }
         final boolean emptyCmd = Str.isEmpty(cmd);
         final boolean emptyPort = Str.isEmpty(port);
         if (emptyCmd && emptyPort) {
            if (log.debug)
            {
              log.debug("Environment variables not defined - returning");
            }
            // If both are empty, the listener is not used.
            return;
         }
         shlistener = new ShutdownSocketListener();
         if (emptyCmd || emptyPort) {
            // Only one of the variables is defined, so start will fail.
            error("One of environment variables: '&1', '&2' is empty. Shutdown Listener not started.", ENV_PORT_NO, ENV_CMD_STR);
            return;
         }
         int portNo = 0;
         try {
            portNo = Integer.parseInt(port);
            if ((portNo < 1) || (portNo > 0xFFFF)) {
               throw new NumberFormatException("Value must be between 1 and 65535");
            }
         }
         catch (NumberFormatException e) {
            error(e, "Invalid port number defined by environment variable: '&1=&2'. Shutdown Listener not started.", ENV_PORT_NO, port);
            return;
         }
         if (log.debug)
         {
            log.debug("Initializing ShutdownListener with port '&1' and command '&2'",String.valueOf(portNo),cmd);
         }
         // Initialize the listener...
         shlistener.init(cmd,portNo);
         // ... and start it.
         shlistener.start();
      }
      catch (Throwable t) {
         error(t, "Fatal error during ShutdownListener initiation");
      }
   }

   private static void error(String message) {
      error(null,message,null,null);
   }

   private static void error(Throwable e, String message) {
      error(e,message,null,null);
   }

   private static void error(Exception e, String message, String p1) {
      error(e,message,p1,null);
   }

   private static void error(String message, String p1, String p2) {
      error(null,message,p1,p2);
   }
   
   private static void error(Throwable e,String message, String p1, String p2) {
      // Clear thread loggers before logging from this thread.
      LogMgr.clearThreadLoggers();
      Logger log = LogMgr.getFrameworkLogger();
      log.error(e,message,p1,p2);
   }

   private static void info(String message) {
      // Clear thread loggers before logging from this thread.
      LogMgr.clearThreadLoggers();
      Logger log = LogMgr.getFrameworkLogger();
      if (log.info) {
         log.info(message);
      }
   }
   
   /**
    * Object listening on the specified socket and if certain requirements are met, terminates the server.
    */
   private static class ShutdownSocketListener extends Thread {
      /** Command to be received on the socket to terminate the server. */
      private String cmd;
      /** Port number to listen. */
      private int portNo;

      /**
       * Initialize this listener.
       */
      private void init(String cmd, int portNo)
      {
         this.cmd = cmd;
         this.portNo =portNo;
      }
      
      /**
       * Run the listener.
       */
      public void run() {
         ServerSocket listener = null;
         Socket socket = null;
         final Logger log = LogMgr.getFrameworkLogger();
         if (log.debug)
         {
           log.debug("Creating listener...");
         }
         try {
            // Bind the listener to the loopback address only.
            SocketAddress addr = new InetSocketAddress(InetAddress.getByAddress(LOCALHOST),portNo);
            listener = new ServerSocket();
            listener.bind(addr);
         }
         catch (IOException e) {
            error(e, "Exception while opening port '&1'. Aborting listening.", String.valueOf(portNo));
            return;
         }
         catch (Throwable t) {
            error(t, "Fatal error during ShutdownListener initiation. Exiting");
            return;
         }
         if (log.debug)
         {
           log.debug("Listener created.");
         }
         BufferedReader reader = null;
         InputStream in = null;
         try {
            do {
               if (log.debug)
               {
                 log.debug("Waiting for socket activity...");
               }
               socket = listener.accept();
               if (log.debug)
               {
                 log.debug("Socket activated. Reading...");
               }
               in = socket.getInputStream();
               reader = IoUtil.newUtf8BufferedReader(in);
               String line = reader.readLine();
               if (log.debug)
               {
                 log.debug("Received line: '&1'", line);
               }
               if (cmd.equals(line)) {
                  // Inform user to console
                  IoUtil.stdoutln("Exiting gracefully.");
                  // Inform the console (third-party systems) by using logging.
                  info("Shutting down the server.");
                  System.exit(0);
               }
               error("Wrong input data on socket; continuing...");
               reader.close();
               in.close();
               socket.close();
               socket = null;
            } while (true);
         }
         catch (IOException e) {
            error(e, "Exception while reading socket. Aborting listening.");
         }
         catch (Throwable t) {
            error(t, "Fatal error during ShutdownListener execution. Exiting");
         }
         finally {
            // Free the connection and the port, whatever ended the listening.
            try {
               if (socket != null)
                  socket.close();
               listener.close();
            }
            catch (IOException e) {
               // ignore
            }
         }
         if (log.debug)
         {
           log.debug("Nothing more to do. Finishing thread.");
         }
      }
   }
}
