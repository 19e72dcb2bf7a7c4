package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;

import java.util.logging.LogRecord;

/**
   JUL filter that passes Log Records carrying a tag of one of the configured types.
   The argument "*" matches tags without a type.
 **/
public class TagTypeFilter extends IfsFilter
{
   private String[] types;

   @Override
   protected void init()
   {
      int argCnt = getArgumentCount();
      if (argCnt == 0)
         throw new FndRuntimeException( "TAGTYPEFILTERARGNOERR: Invalid number of arguments for Tag Type Filter: &1", String.valueOf( argCnt ) );
      types = new String[argCnt];
      for (int i = 0; i < argCnt; i++)
      {
         String type = getArgument( i );
         // "*" is stored as null so that it matches only tags without a type.
         types[i] = type.equals( "*" ) ? null : type;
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

      for (String type : types)
         if (tag.containsType( type ))
            return true;

      return false;
   }
}
