package ifs.fnd.util;

/**
 * Thrown when a required attribute does not exist.
 */
public class AttributeNotFoundException extends Exception {

   public AttributeNotFoundException(String name) {
      super("Attribute '" + name + "' not found");
   }
}
