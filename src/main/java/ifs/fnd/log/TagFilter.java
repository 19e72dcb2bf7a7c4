package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;

import java.util.logging.LogRecord;

/**
   This class is a JUL filter. It enables filtering Log Records based on Tags.<br>
   <ul>
   <li>Each tag in the TagFilter specification must contain tag names (without type).<br>
   <li>The Log record will be logged if at least one of the tags specified in the filter
     match any of the tags logged.
   </ul>
**/
public class TagFilter extends IfsFilter
{
   private Tags[] tags;

   @Override
   protected void init()
   {
      int argCnt = getArgumentCount();
      if (argCnt == 0)
         throw new FndRuntimeException( "TAGFILTERARGNOERR: Invalid number of arguments for Tag Filter: &1", String.valueOf( argCnt ) );

      tags = new Tags[argCnt];
      for (int i = 0; i < argCnt; i++)
      {
         String name = getArgument( i );
         // Only names can be filtered. A "name/type" argument is rejected.
         if (name.contains( "/" ))
            throw new FndRuntimeException( "TAGFILTERTYPEERR: Tag Filter doesn't support tag types: '&1'", name );
         tags[i] = new Tags( name, null );
      }
   }

   @Override
   protected boolean isRecLoggable( LogRecord record )
   {
      if (record == null)
         return false;

      Tags tag = LoggerImpl.getTags( record );
      if (tag == null)
         return false;

      // A record passes if any configured name equals the name part of any of its tags, ignoring
      // types.
      for (Tags t : tags)
         if (tag.containsAny( t ))
            return true;

      return false;
   }
}
