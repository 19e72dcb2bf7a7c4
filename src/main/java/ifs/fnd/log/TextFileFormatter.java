/*
 * Formats a record as one text line: long timestamp, thread id, level, logger name with its tags,
 * source method and message. Any throwable follows on the next lines, and showPkg is passed
 * through to the source-method part.
 */
package ifs.fnd.log;

import java.util.logging.LogRecord;

class TextFileFormatter extends IfsFormatter
{
   private final boolean showPkg;

   TextFileFormatter( boolean showPkg )
   {
      this.showPkg = showPkg;
   }

   @Override
   public String format( LogRecord record )
   {
      StringBuilder buf = new StringBuilder();

      formatLongTimestamp( buf, record );
      buf.append( ' ' );
      formatThreadId( buf, record );
      buf.append( ' ' );
      formatLevel( buf, record );
      buf.append( ' ' );
      formatLoggerName( buf, record );
      formatLoggerTag( buf, record );
      buf.append( ' ' );
      formatSourceMethod( buf, record, showPkg );
      // The line ends with NL before the throwable, so its output starts on a new line.
      buf.append( formatMessage( record ) )
         .append( NL );
      formatThrowable( buf, record );

      return buf.toString();
   }
}
