/*
 * Converts Packable objects to and from text through a wrapped Message of named attributes.
 * Packing records the object's runtime class name under CLASS, then hands this wrapper to the
 * object's pack method, which stores its fields through the set methods; getString formats the
 * result. Unpacking parses a buffer, and getPackable loads the class named by CLASS, creates it
 * with its no-argument constructor and passes this wrapper to its unpack method, which reads
 * values back through the get and find methods. The static helpers chain each path end to end.
 */
package ifs.fnd.util;

import ifs.fnd.service.Util;

import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

public class PackedObject
{
	private Message     data;

	public PackedObject() { data = new Message(); }

	public PackedObject( Packable obj )  throws Exception
	{
		this();
		// CLASS is stored before pack runs, so it is present in the text that getPackable later
		// reads.
		data.setAttribute( "CLASS", obj.getClass().getName() );
		obj.pack( this );
	}

	public PackedObject( String buffer ) throws Exception
	{
		this();
		data.parse( buffer );
	}

	public static String packableToString( Packable obj, String head ) throws Exception
	{
		PackedObject buf = new PackedObject( obj );
		buf.setHeader( head );
		return buf.getString();
	}

	public static Packable stringToPackable( String textBuffer ) throws Exception
	{
		PackedObject buf = new PackedObject( textBuffer );
		return buf.getPackable();
	}

	public void   setHeader( String head )                           { data.setHeader( head );                                 }
	public void   parse( String buffer ) throws Exception            { data.parse( buffer );                                   }
	public void   set( String attributeName, String  attributeValue ){ data.setAttribute( attributeName, attributeValue );    }
	public void   set( String attributeName, int     attributeValue ){ data.setAttribute( attributeName, attributeValue );    }
	public void   set( String attributeName, Time    attributeValue ){ data.setAttribute( attributeName, attributeValue );    }
	public void   set( String attributeName, boolean attributeValue ){ data.setAttribute( attributeName, attributeValue );    }
	public String getString() throws Exception                       { return data.format();                                   }

	public Packable getPackable() throws Exception 
	{
		if (data.isEmpty()) return null;
		String className = getClassName();
		// Passing false loads the class without running its static initializers; they run at
		// newInstance, after the Packable check below.
		Class<?> cls = Class.forName( className, false, PackedObject.class.getClassLoader() );
		if (!Packable.class.isAssignableFrom( cls ))
		{
			throw new InvalidMessageFormatException( "Class " + className + " does not implement " + Packable.class.getName() );
		}
		// Needs an accessible no-argument constructor; unpack then fills the empty instance.
		Packable p = (Packable)cls.newInstance();		
	    if (Log.on( this ))
	    {
	    	Log.put( this, "getPackable", "Empty Object ("+p.getClass().getName()+") created." );
	    }
		try
		{
			p.unpack( this );
		}
		catch(IllegalArgumentException x)
		{
			// IllegalArgumentException from unpack becomes InvalidMessageFormatException carrying
			// its stack trace; other exceptions pass through unchanged.
			throw new InvalidMessageFormatException( "Cannot unpack Command:\n" + Util.getStackTrace( x ) );
		}
	    if (Log.on( this ))
	    {
	    	Log.put( this, "getPackable", "Packable Object ("+p.getClass().getName()+") unpacked." );
	    }
		return p;
	}

	public String getClassName() throws Exception { return data.getStringAttribute( "CLASS" ); }

	/**
	 * Splits the attribute on spaces, tabs, line breaks and commas, dropping empty pieces: "a,
	 * b,,c" gives a, b, c; a missing attribute gives an empty array.
	 */
	public String[] getList( String attributeName )  throws Exception          
	{ 
		Vector<String> v = new Vector<String>();
		StringTokenizer t = new StringTokenizer(find(attributeName, ""),  " \t\r\n,");
		while (t.hasMoreTokens())
			v.addElement( t.nextToken ());
			
		String[] str = new String[v.size()];
		v.copyInto( str );
		return str; 
	}

	/**
	 * Unlike find, these throw AttributeNotFoundException when the attribute is absent.
	 */
	public String     getStringAttribute( String name ) throws AttributeNotFoundException { return data.getStringAttribute( name );  }
	public int        getIntAttribute( String name )    throws AttributeNotFoundException { return data.getIntAttribute( name );     }
	public Attribute[] getAttributes()                                                    { return data.getAttributes();               }

	public String     find( String attributeName, String  defaultValue )                  { return data.findAttribute( attributeName, defaultValue ); }
	public int        find( String attributeName, int     defaultValue )                  { return data.findAttribute( attributeName, defaultValue ); }
	public boolean    find( String attributeName, boolean defaultValue )                  { return data.findAttribute( attributeName, defaultValue ); }
	public Time       find( String attributeName, Time    defaultValue ) throws ParseException{return data.findAttribute( attributeName, defaultValue ); }
}
