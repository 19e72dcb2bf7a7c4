package ifs.fnd.os;

import ifs.fnd.util.IoUtil;

/*
 * Static accessor functions delegating to overridable instance methods
 * prefixed with 'do' (doDebug(), do...()). Unless overridden in a sub-class,
 * most of these instance methods throw a RuntimeException.
 */
public class NativeUtilities
{
   /**
    * Every static accessor delegates to this single shared instance, the one created last.
    */
   private static volatile NativeUtilities nu = new NativeUtilities();

   /**
    * Creating an instance of a sub-class installs it as the shared instance.
    */
   protected NativeUtilities()
   {
      nu = this;
   }


   public static void debug( String s )
   {
      // The thread's hash code, in hex and followed by a tab, prefixes each line so output from
      // concurrent threads can be told apart.
      int id = Thread.currentThread().hashCode();
      nu.doDebug(Integer.toHexString(id) + "\t" + s);
   }

   public static void enableNativeDebug( boolean enable )
   {
      nu.doEnableNativeDebug(enable);
   }

   public static boolean isNativeDebugEnabled()
   {
      return nu.doIsNativeDebugEnabled();
   }

   public static long getThreadTimes( int precision )
   {
      return nu.doGetThreadTimes(precision);
   }

   public static int authorizeNTUser( String user, String passwd, String domain )
   {
      return nu.doAuthorizeNTUser(user, passwd, domain);
   }

   public static int authorizeLDAPUser( String dn, String passwd, String url )
   {
      return nu.doAuthorizeLDAPUser(dn, passwd, url);
   }

   public static int compress( String src, StringBuffer dest )
   {
      return nu.doCompress(src, dest);
   }

   public static int uncompress( String src, StringBuffer dest )
   {
      return nu.doUncompress(src, dest);
   }

   public static String perform( String procedure )
   {
      return nu.doPerform(procedure);
   }


   // Default implementations, meant to be overridden in a sub-class
   // *****************************************************

   protected void doDebug( String s )
   {
      IoUtil.stdoutln(s);
   }


   /**
    * By default native debugging cannot be switched on, and doIsNativeDebugEnabled() always
    * reports false.
    */
   protected void doEnableNativeDebug( boolean enable )
   {
   }


   protected boolean doIsNativeDebugEnabled()
   {
      return false;
   }


   /**
    * The remaining operations have no default, so a call to them fails unless a subclass overrides
    * them.
    */
   protected long doGetThreadTimes( int precision )
   {
      throw new RuntimeException("This function is not implemented in the sub-class");
   }


   protected int doAuthorizeNTUser( String user, String passwd, String domain )
   {
      throw new RuntimeException("This function is not implemented in the sub-class");
   }


   protected int doAuthorizeLDAPUser( String dn, String passwd, String url )
   {
      throw new RuntimeException("This function is not implemented in the sub-class");
   }


   protected int doCompress( String src, StringBuffer dest )
   {
      throw new RuntimeException("This function is not implemented in the sub-class");
   }


   protected int doUncompress( String src, StringBuffer dest )
   {
      throw new RuntimeException("This function is not implemented in the sub-class");
   }


   protected String doPerform( String procedure )
   {
      throw new RuntimeException("This function is not implemented in the sub-class");
   }
}
