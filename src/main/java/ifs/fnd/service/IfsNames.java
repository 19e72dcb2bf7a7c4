package ifs.fnd.service;

/**
 * Rules for names used in SQL statements.
 */
public final class IfsNames {

   private IfsNames() {
   }

   /**
    * Tells if the given name is an identifier: a letter followed by letters, digits,
    * '_', '$' or '#'. Null is no identifier.
    */
   public static boolean isId(String name) {
      if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0)))
         return false;
      for (int i = 1; i < name.length(); i++) {
         char ch = name.charAt(i);
         if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$' && ch != '#')
            return false;
      }
      return true;
   }
}
