package ifs.fnd.log;

import ifs.fnd.service.FndRuntimeException;
import ifs.fnd.util.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
    This class represents a collection of tags. Each tag is
      identified by a tag name and an optional tag type. 
    A tag name must be unique within the same tag type.
 **/
public final class Tags
{
   /**
    * Each entry is the internal form, "name" or "name/type". addTag keeps entries unique.
    */
   private final List<String> names = new ArrayList<>( 1 );

   /** For internal use only.
    **/
   Tags()
   {
   }

   /**
    Creates a Tag with the specified name.
    @param name The tag name.
    **/
   public Tags( String name )
   {
      addTag( getInternalName( name, null ) );
   }

   /**
   Creates a Tag with the specified name and type.
   @param name The tag name.
   @param type The tag type. May be null.
   **/
   public Tags( String name, String type )
   {
      addTag( getInternalName( name, type ) );
   }

   /**
   Adds a tag with the specified name.
   @param name The tag name.
   **/
   public void add( String name )
   {
      addTag( getInternalName( name, null ) );
   }

   /**
   Adds a tag with the specified name and type.
   @param name The tag name.
   @param type The tag type. May be null.
   **/
   public void add( String name, String type )
   {
      addTag( getInternalName( name, type ) );
   }

   /**
   Adds all names from the specified Tags into this collection.
   @param tags The Tags to be added.
   **/
   public void add( Tags tags )
   {
      if (tags == null)
         throw new FndRuntimeException( "TAGNULLTAG: Tag cannot be null" );

      for (String name : tags.names)
         addTag( name );
   }

   /**
   Removes the tag with the specifed name.
   @param name The tag name.
   @return Whether the name was found.
   @throws IllegalArgumentException If the specified tag is the only element in the collection.
   **/
   public boolean remove( String name ) throws IllegalArgumentException
   {
      // The collection never becomes empty through remove: removing its last name throws.
      if (names.size() == 1 && names.contains( name ))
         throw new IllegalArgumentException( "Cannot remove the only element from tag collection" );
      return names.remove( name );
   }

   /**
   Removes the tag with the specifed name and type.
   @param name The tag name.
   @param type The tag type. May be null.
   @return Whether the name was found.
   @throws IllegalArgumentException If the specified tag is the only element in the collection.
   **/
   public boolean remove( String name, String type ) throws IllegalArgumentException
   {
      return remove( getInternalName( name, type ) );
   }

   /**
   Removes all names from the specified Tags from this collection.
   @param tags The Tags to be removed.
   @return If any name was removed.
   @throws IllegalArgumentException If the specified tag is the only element in the collection.
   **/
   public boolean remove( Tags tags ) throws IllegalArgumentException
   {
      if (tags == null)
         return false;

      boolean result = false;
      // Names are removed one at a time, so an exception on the last remaining name leaves earlier
      // removals in place.
      for (String name : tags.names)
         if (remove( name ))
            result = true;
      return result;
   }

   /**
   Gets a single string containing all tag names in the collection separated with ','.
   @return A string with all tag names.
   **/
   public String getName()
   {
      return getNames( false );
   }

   /**
   Gets a single string containing all tag names and types in the collection separated with ','.
   @return A string with all tag names and types.
   **/
   @Override
   public String toString()
   {
      return getNames( true );
   }

   /**
   Gets the number of tags in this collection.
   @return The number of tags.
   **/
   public int getSize()
   {
      return names.size();
   }

   /**
   Whether the tag with the specified name is in the collection.
   @param name The tag name.
   **/
   public boolean contains( String name )
   {
      return names.contains( name );
   }

   /**
   Whether the tag with the specified name and type is in the collection.
   @param name The tag name.
   @param type The tag type. May be null.
   **/
   public boolean contains( String name, String type )
   {
      return contains( getInternalName( name, type ) );
   }

   /**
   Whether all tags from the specified collection also exist in this collection.
   @param tags The tags collection to test.
   @return Whether all tags exist.
   **/
   public boolean contains( Tags tags )
   {
      if (tags == null)
         return false;

      // An empty argument collection yields false, not true.
      boolean result = false;
      for (String name : tags.names)
      {
         result = contains( name );
         if (!result)
            return false;
      }
      return result;
   }

   //========================================================================================
   //  INTERNAL METHODS 
   //========================================================================================

   //---------------------------------------------------------------------------------------
   //-----------------------------------------------------  Representation and Persistence
   //
   List<String> getTagNames()
   {
      return names;
   }

   String format()
   {
      StringBuilder buf = new StringBuilder( 20 );

      // The layout is "<class name>:a,b/x". parse expects exactly this prefix.
      buf.append( getClass().getName() );
      buf.append( ':' );

      boolean first = true;
      for (String name : names)
      {
         if (!first)
            buf.append( ',' );
         buf.append( name );
         first = false;
      }
      return buf.toString();
   }

   boolean parse( String str )
   {
      if (Str.isEmpty( str ))
         return false;

      String marker = getClass().getName() + ":";
      if (!str.startsWith( marker ))
         return false;

      str = str.substring( marker.length() );
      // The existing names are replaced, not merged. The tokenizer skips empty entries, so "a,,b"
      // gives two names.
      names.clear();
      StringTokenizer st = new StringTokenizer( str, "," );
      while (st.hasMoreTokens())
         names.add( st.nextToken() );
      return true;
   }

   //---------------------------------------------------------------------------------------
   //-----------------------------------------------------------------  Basic Operations
   //

   boolean containsAny( String name )
   {
      // Only the part before '/' is compared, so "a" matches both "a" and "a/x".
      for (String tag : names)
      {
         int ix = tag.indexOf( '/' );
         if (ix >= 0)
            tag = tag.substring( 0, ix );
         if (tag.equals( name ))
            return true;
      }
      return false;
   }

   boolean containsAny( Tags tags )
   {
      for (String name : tags.names)
      {
         int ix = name.indexOf( '/' );
         if (ix >= 0)
            name = name.substring( 0, ix );
         if (containsAny( name ))
            return true;
      }
      return false;
   }

   boolean containsType( String tagType )
   {
      for (String tag : names)
      {
         int ix = tag.indexOf( '/' );
         String type = ix < 0 ? null : tag.substring( ix + 1 );
         // A null tagType matches only tags that have no '/'.
         if ((type == null && tagType == null) || (type != null && type.equals( tagType )))
            return true;
      }
      return false;
   }

   //---------------------------------------------------------------------------------------
   //-----------------------------------------------------------------  Helper methods
   //

   private String getNames( boolean includeType )
   {
      StringBuilder buf = new StringBuilder();
      boolean first = true;
      for (String name : names)
      {
         if (!first)
            buf.append( ',' );
         if (!includeType)
         {
            int ix = name.indexOf( '/' );
            // ix > 0 keeps a name that begins with '/' whole.
            if (ix > 0)
               name = name.substring( 0, ix );
         }
         buf.append( name );
         first = false;
      }
      return buf.toString();
   }

   private String getInternalName( String name, String type )
   {
      if (name != null)
         name = name.trim();
      if (type != null)
         type = type.trim();

      // The name and type are trimmed first, so a blank name is rejected and a blank type is
      // dropped: (" a ", " ") gives "a".
      if (Str.isEmpty( name ))
         throw new FndRuntimeException( "TAGEMPTYNAME: Tag name cannot be empty" );

      if (Str.isEmpty( type ))
         return name;
      else
         return name + "/" + type;
   }

   private void addTag( String name )
   {
      if (!names.contains( name ))
         names.add( name );
   }
}
